/*
 * Fills placeholders such as %Imie% in a mail body with data about the recipient of one email,
 * then strips any placeholder left over. Parse calls ParseMailContent, which first collects the
 * known tags in the body. It then resolves the recipient's ADDRESS_TYPE from the email_client row
 * matching the address and email id, and keeps only the tags allowed for that type. It loads their
 * values from the client, department and company tables and substitutes them. setContentForParse
 * must run before Parse, and all queries share the connection given to the constructor.
 */
package com.zenreno.mailchecker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.internet.InternetAddress;

public class EmailTemplateParser
{
    /**
     * Holds the body to process; it must be set before Parse, because scanning a null body makes
     * Pattern.matcher throw a NullPointerException.
     */
    private String contentForParse ;

    public void setContentForParse(String contentForParse)
    {
        this.contentForParse = contentForParse;
    }
    /**
     * Thrown by GetClientType when the recipient row is missing or its status combination maps to
     * no ADDRESS_TYPE; as a non-static inner class each instance is bound to an enclosing parser.
     */
    public class  ClientTypeNotFoundException extends Exception
    {
        public ClientTypeNotFoundException(String s)
        {
            super(s);
        }
    }
    /**
     * Recipient categories derived from the client, department and company status columns; the
     * category decides which tags may be filled for that recipient.
     */
    enum ADDRESS_TYPE
    {
        PRACOWNIK_KONTRAHENTA,
        DEPARTAMENT,
        KONTRAHENT,
        INDYWIDUALNY,
        PRACOWNIK_KONTRAHENTA_WCENTRALI


    }
    /**
     * A tag is written in content as the constant name between percent signs, case-sensitively,
     * and each name must equal a column alias in the GetRecipientData query because values are
     * fetched by name(). Names ending in _departament read the client's own department; the plain
     * address names read the company department whose status is 0.
     */
    enum TAG_NAME
    {
        Tytul,
        Stanowisko,
        Imie,
        Nazwisko,
        Nazwa_departament,
        Ulica_departament,
        Numer_departament,
        Miejscowosc_departament,
        Skrytka_pocztowa_departament,
        Kod_departament,
        Poczta_departament,

        Nazwa_firma,
        Ulica,
        Numer,
        Miejscowosc,
        Skrytka_pocztowa,
        Kod,
        Poczta
    }

    private Connection conn;

    private String email_address;

    /**
     * Set only as a side effect of GetClientType and read by GetDataForAddressType, so the type
     * lookup has to run first; it stays 0 before that.
     */
    private int client_id;
    private int email_id;


    /**
     * Only stores its arguments; no query runs until Parse, and every later query uses this
     * connection, so it must stay open until Parse returns.
     */
    public EmailTemplateParser(Connection connectionForTransaction, int email_id, String address_to)
    {
        email_address=address_to;
        conn=connectionForTransaction;
        this.email_id=email_id;


    }
    /**
     * Maps the first matching recipient row to a type. Example: client_status 0, department_status
     * 0, company_status -1 gives PRACOWNIK_KONTRAHENTA_WCENTRALI; client_status 2 gives
     * DEPARTAMENT whatever the other two hold. A combination the switch does not cover, such as
     * client_status 0 with department_status 2, or no row at all, leaves the type null and throws.
     */
    private ADDRESS_TYPE GetClientType() throws Exception
    {
        ADDRESS_TYPE address_type=null;
        ResultSet rs = GetEmailRecipients();
        // Needs the scrollable result set that GetEmailRecipients asks for; a forward-only set
        // could reject this call.
        rs.beforeFirst();
        if(rs.next())
        {
            int client_status = rs.getInt("client_status");
            int department_status = rs.getInt("department_status");
            int company_status = rs.getInt("company_status");
            client_id = rs.getInt("client_id");
            switch (client_status) {
                case 0: // osoba fizyczna, pracownik lub indywidualny
                {
                    if (department_status == 0)
                    {
                        if (company_status == 0) {
                            address_type=ADDRESS_TYPE.INDYWIDUALNY;
                        }
                        else if(company_status == -1)
                        {
                            address_type=ADDRESS_TYPE.PRACOWNIK_KONTRAHENTA_WCENTRALI;
                        }
                    }
                    else if (department_status == 1) {
                        address_type=ADDRESS_TYPE.PRACOWNIK_KONTRAHENTA;
                    }
                }
                break;
                case 1: // kontrahent
                {
                    address_type=ADDRESS_TYPE.KONTRAHENT;

                }
                break;
                case 2: // departament
                    address_type=ADDRESS_TYPE.DEPARTAMENT;
                    break;
            }
        }
        // GetEmailRecipients hands back an open result set, so its statement is closed here, which
        // under JDBC also closes rs; an exception thrown earlier in this method skips this close.
        rs.getStatement().close();
        if(address_type!=null)
        {
            return address_type;
        }
        else
        {
            throw new ClientTypeNotFoundException("Nie znaleziono typu adresata dla korespondencji seryjnej.");
        }

    }
    /**
     * Intersects each type's allowed tags with the tags found in the content, so only tags that
     * are both wanted and permitted are mapped. Example: content with %Imie% and %Ulica% for a
     * KONTRAHENT keeps only Ulica; Imie is absent from the map and is later erased by RemoveTags.
     * The result is null only for a null type, which GetClientType never returns.
     */
    private Map<TAG_NAME,String> GetDataForAddressType(ADDRESS_TYPE type, EnumSet<TAG_NAME> enumSet) throws SQLException
    {
        Map<TAG_NAME,String> replaceMap=null;
        switch (type)
        {
            case PRACOWNIK_KONTRAHENTA_WCENTRALI:
            {
                EnumSet<TAG_NAME> enumSetAll = EnumSet.of(
                        TAG_NAME.Tytul,
                        TAG_NAME.Stanowisko,
                        TAG_NAME.Imie,
                        TAG_NAME.Nazwisko,

                        TAG_NAME.Nazwa_firma,
                        TAG_NAME.Ulica,
                        TAG_NAME.Numer,
                        TAG_NAME.Miejscowosc,
                        TAG_NAME.Skrytka_pocztowa,
                        TAG_NAME.Kod,
                        TAG_NAME.Poczta
                );
                // retainAll changes only the freshly built local set, so the caller's set stays as
                // it was.
                enumSetAll.retainAll(enumSet);
                replaceMap = GetRecipientData(enumSetAll, client_id);
            }
            break;
            case PRACOWNIK_KONTRAHENTA:
            {
                EnumSet<TAG_NAME> enumSetAll = EnumSet.of(
                        TAG_NAME.Tytul,
                        TAG_NAME.Stanowisko,
                        TAG_NAME.Imie,
                        TAG_NAME.Nazwisko,

                        TAG_NAME.Nazwa_departament,
                        TAG_NAME.Ulica_departament,
                        TAG_NAME.Numer_departament,
                        TAG_NAME.Miejscowosc_departament,
                        TAG_NAME.Skrytka_pocztowa_departament,
                        TAG_NAME.Kod_departament,
                        TAG_NAME.Poczta_departament,

                        TAG_NAME.Nazwa_firma,
                        TAG_NAME.Ulica,
                        TAG_NAME.Numer,
                        TAG_NAME.Miejscowosc,
                        TAG_NAME.Skrytka_pocztowa,
                        TAG_NAME.Kod,
                        TAG_NAME.Poczta
                );
                enumSetAll.retainAll(enumSet);
                replaceMap = GetRecipientData(enumSetAll, client_id);
            }
            break;
            case DEPARTAMENT:
            {
                EnumSet<TAG_NAME> enumSetAll = EnumSet.of(
                        TAG_NAME.Nazwa_departament,
                        TAG_NAME.Ulica_departament,
                        TAG_NAME.Numer_departament,
                        TAG_NAME.Miejscowosc_departament,
                        TAG_NAME.Skrytka_pocztowa_departament,
                        TAG_NAME.Kod_departament,
                        TAG_NAME.Poczta_departament,

                        TAG_NAME.Nazwa_firma,
                        TAG_NAME.Ulica,
                        TAG_NAME.Numer,
                        TAG_NAME.Miejscowosc,
                        TAG_NAME.Skrytka_pocztowa,
                        TAG_NAME.Kod,
                        TAG_NAME.Poczta
                );
                enumSetAll.retainAll(enumSet);
                replaceMap = GetRecipientData(enumSetAll, client_id);
            }
            break;
            case KONTRAHENT:
            {
                EnumSet<TAG_NAME> enumSetAll = EnumSet.of(
                        TAG_NAME.Nazwa_firma,
                        TAG_NAME.Ulica,
                        TAG_NAME.Numer,
                        TAG_NAME.Miejscowosc,
                        TAG_NAME.Skrytka_pocztowa,
                        TAG_NAME.Kod,
                        TAG_NAME.Poczta
                );
                enumSetAll.retainAll(enumSet);
                replaceMap = GetRecipientData(enumSetAll, client_id);
            }
            break;
            case INDYWIDUALNY:
            {
                // This type has no Stanowisko or Nazwa_firma tag, and its address tags are read
                // from the company department with status 0, as for every other type.
                EnumSet<TAG_NAME> enumSetAll = EnumSet.of(
                        TAG_NAME.Tytul,

                        TAG_NAME.Imie,
                        TAG_NAME.Nazwisko,

                        TAG_NAME.Ulica,
                        TAG_NAME.Numer,
                        TAG_NAME.Miejscowosc,
                        TAG_NAME.Skrytka_pocztowa,
                        TAG_NAME.Kod,
                        TAG_NAME.Poczta
                );
                enumSetAll.retainAll(enumSet);
                replaceMap = GetRecipientData(enumSetAll, client_id);
            }
            break;
        }
        return  replaceMap;
    }
    /**
     * Returns an open result set whose statement the caller must close. The address is parsed
     * first so only its bare form, without display name or angle brackets, is compared; a
     * malformed address is rethrown as a plain Exception carrying the stack trace text.
     */
    private ResultSet GetEmailRecipients() throws Exception
    {

        PreparedStatement ps = null;
        ResultSet r=null;
        InternetAddress addr = null;
        try {
            addr = new InternetAddress(email_address);
        } catch (Exception ex) {
            throw new Exception("Problem z wybieraniem adresu email odbiorcy w korespondencji seryjnej"
                    +Logger.stack2string(ex));
        }
        // Scroll-insensitive so GetClientType can call beforeFirst. With no ORDER BY, when several
        // clients match, the row GetClientType reads is whichever the database returns first.
        ps = conn.prepareStatement(
                "select email_client.email_id, email_client.client_id, client.email, client.private_email, department.status as department_status, " +
                        "client.status as client_status, company.company as company_status " +
                        " from email_client " +
                        "inner join client ON client.id=email_client.client_id " +
                        "inner join department ON department.id=client.department_id " +
                        "inner join company ON company.id=department.company_id " +
                        // the address must be one of the ';' or ',' separated addresses of the client
                        " WHERE (lower(?) = ANY (regexp_split_to_array(lower(trim(client.email)), '\\s*[;,]\\s*'))" +
                        " OR lower(?) = ANY (regexp_split_to_array(lower(trim(client.private_email)), '\\s*[;,]\\s*'))) and email_client.email_id=?",
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        // The same bare address is bound twice, once for the client.email test and once for
        // client.private_email.
        ps.setString(1, addr.getAddress());

        ps.setString(2, addr.getAddress());
        ps.setInt(3, email_id);

        r = ps.executeQuery();
        return r;
    }
    /**
     * One query returns every column for the client; the join with main_dep yields one row per
     * status-0 department of the company, and only the first row is read. Each requested tag is
     * mapped by column label, so an unknown label or a missing row costs only that tag, which is
     * logged and left out of the map.
     */
    private Map<TAG_NAME,String> GetRecipientData(EnumSet<TAG_NAME> enumSet,int client_id) throws SQLException
    {
        PreparedStatement ps = conn.prepareStatement(

                        "select " +
                        "client.name as Imie, " +
                        "client.last_name as Nazwisko, " +
                        "client.position as Stanowisko, " +
                        "client.prefix as Tytul, " +
                        "department.department_name as Nazwa_departament, " +
                        "department.base_street as Ulica_departament, " +
                        "department.base_nr as Numer_departament, " +
                        "(select name from town where id=department.base_town_id) as Miejscowosc_departament, " +
                        "department.base_post_office_box as Skrytka_pocztowa_departament, " +
                        "(select name from town where id=department.base_post_office_id) as Poczta_departament," +
                        " department.base_postcode as Kod_departament, " +

                        "company.company_name as Nazwa_firma, " +
                        "main_dep.base_street as Ulica, " +
                        "main_dep.base_nr as Numer, " +
                        "(select name from town where id=main_dep.base_town_id) as Miejscowosc, " +
                        "main_dep.base_post_office_box as Skrytka_pocztowa, " +
                        "main_dep.base_postcode as Kod, " +
                        "(select name from town where id=main_dep.base_post_office_id) as Poczta " +

                        "from department " +
                        "inner join client ON client.department_id=department.id " +
                        "inner join company ON company.id = department.company_id " +
                        "inner join department as main_dep ON main_dep.company_id=company.id " +
                        "where client.id = ?  " +
                        "and main_dep.status=0 "
        );
        ps.setInt(1, client_id);
        ResultSet r = ps.executeQuery();
        // The result of next is ignored; with no row, every getString below throws and is caught
        // per tag, leaving the map empty.
        r.next();

        // Capacity 10 is only an initial size; the map grows if more tags are requested.
        Map<TAG_NAME,String> replaceMap = new HashMap<TAG_NAME, String>(10);

        for (TAG_NAME s : enumSet) {
            try
            {
                // JDBC column-label lookup ignores case, so aliases such as Imie still match even
                // if the database folds them to lower case.
                replaceMap.put(s, r.getString(r.findColumn(s.name())));

            }
            catch (Exception e)
            {
                Logger.log(Logger.LogLevel.ERROR,"Błąd przy mapowaniu kolumny do parametru tresci"+Logger.stack2string(e));
            }
        }
        ps.close();
        r.close();
        return replaceMap;
    }

    /**
     * Collects each distinct %word% whose word is exactly a TAG_NAME constant. Example: "%Imie%
     * %Imie% %Foo%" yields {Imie}, with one logged error for Foo because valueOf throws
     * IllegalArgumentException on unknown names.
     */
    private EnumSet<TAG_NAME> GetTagsFromContent(String content)
    {
        EnumSet<TAG_NAME> tag_nameEnumSet = EnumSet.noneOf(TAG_NAME.class);
        // Without flags, \w matches only ASCII letters, digits and underscore, so a token with
        // accented letters is never seen as a tag.
        Pattern p = Pattern.compile("%(\\w+)%");
        Matcher m = p.matcher(content);
        while (m.find())
        {
            try
            {
                tag_nameEnumSet.add(TAG_NAME.valueOf(m.group(1)));
            }
            catch (Exception e)
            {
                Logger.log(Logger.LogLevel.ERROR,"Błąd przy pobieraniu tagow z tresci wiadomosci.(Kor.ser)."+Logger.stack2string(e));
            }
        }
        return tag_nameEnumSet;
    }


    /**
     * Always true here, so Parse always takes the substitution path.
     */
    public boolean HaveTags()
    {
       return true;
    }
    /**
     * Returns the processed body; a failure in the recipient lookup propagates to the caller
     * instead of producing content.
     */
    public String Parse() throws Exception
    {
        String content=null;
        if(HaveTags())
        {
            content = ParseMailContent(contentForParse);
        }
        else
        {
            content=contentForParse;
        }

        return content;
    }
    /**
     * A body with no known tag skips the database entirely. Example: "Hello %Foo%" becomes "Hello
     * " with no query run.
     */
    private String ParseMailContent(String html) throws Exception
    {
        String output = html;

        EnumSet<TAG_NAME> enumSet= GetTagsFromContent(html);

        if (enumSet.isEmpty()) {
            output=RemoveTags(html);
            return output;
        }
        Map<TAG_NAME, String> replaceMap=null;
        try
        {
            ADDRESS_TYPE address_type=null;

            address_type=GetClientType();
            replaceMap=GetDataForAddressType(address_type,enumSet);
            output = ReplaceTags(html,replaceMap);
            // Erases what substitution left: unknown tags, tags not allowed for this recipient
            // type, tags whose column failed, and any %word% text that a substituted value itself
            // contained.
            output=RemoveTags(output);
        }
        catch(Exception e)
        {
            output = html;
            output=RemoveTags(output);
            throw e;
        }
        return output;

    }
    /**
     * Replaces every occurrence of %Key% with its value; a null value becomes the empty string, so
     * that tag simply disappears. quoteReplacement keeps $ and backslash in values literal, and
     * the pattern needs no quoting because enum names hold only word characters.
     */
    private String ReplaceTags(String s,Map<TAG_NAME, String> replaceMap) {
        Iterator<Map.Entry<TAG_NAME, String>> iter = replaceMap.entrySet().iterator();
        String temps = s;
        String value = "";
        while (iter.hasNext()) {
            Map.Entry<TAG_NAME, String> mEntry = iter.next();
            value = mEntry.getValue();
            if (value == null) {
                value = "";
            }
            Logger.log(Logger.LogLevel.DEBUG,"<Parametry> ReplaceTags: "+mEntry.getKey().name()+", "+value);
            try {
                temps = temps.replaceAll("%" + mEntry.getKey().name() + "%", Matcher.quoteReplacement(value));
                if(s.compareToIgnoreCase(temps)!=0)
                {
                    Logger.log(Logger.LogLevel.DEBUG,"<Parametry> ReplaceTags: zmiana w tresci");
                }
                else
                {
                    Logger.log(Logger.LogLevel.DEBUG,"<Parametry> ReplaceTags: brak zmiany w tresci");
                }
            }
            catch (PatternSyntaxException esp)
            {
                Logger.log(Logger.LogLevel.ERROR,"ReplaceTags.replaceAll: "+Logger.stack2string(esp));
            }
        }
        return temps;
    }
    /**
     * Deletes every %word% token. Example: "Hi %Foo%, 5% off" becomes "Hi , 5% off", because the
     * later percent sign is followed by a space, not a word character.
     */
    private String RemoveTags(String s) {
        String ret="";
        try {
            ret=s.replaceAll("%(\\w+)%", "");
            if(s.compareToIgnoreCase(ret)!=0)
            {
                Logger.log(Logger.LogLevel.NOTIFY,"<Parametry> RemoveTags: zmiana w tresci");
            }
            else
            {
                Logger.log(Logger.LogLevel.NOTIFY,"<Parametry> RemoveTags: brak zmiany w tresci");
            }
        }
        catch (PatternSyntaxException esp)
        {
            // On a pattern error the input is returned unchanged.
            ret=s;
            Logger.log(Logger.LogLevel.ERROR,"ReplaceTags.replaceAll: "+Logger.stack2string(esp));
        }
        return ret;
    }
}
