-- Schemat bazy danych MailCheckera (PostgreSQL 15).
-- Flagi: -1 = tak, 0 = nie (poza email_rule.active, ktore jest typu boolean).

CREATE EXTENSION IF NOT EXISTS lo;

CREATE SEQUENCE email_id_key;
CREATE SEQUENCE email_folder_id_key;
CREATE SEQUENCE email_detail_id_key;
CREATE SEQUENCE email_client_id_key;
CREATE SEQUENCE email_deleted_id_key;
CREATE SEQUENCE action_id_key;
CREATE SEQUENCE action_group_id_key;
CREATE SEQUENCE workflow_action_id_key;
CREATE SEQUENCE workflow_action_group_id_key;

CREATE TABLE meta_setting (id integer PRIMARY KEY);

CREATE TABLE worker (
    id integer PRIMARY KEY,
    name text,
    last_name text,
    email text,
    active integer NOT NULL DEFAULT -1,
    administrator integer NOT NULL DEFAULT 0
);

CREATE TABLE worker_email (
    id integer PRIMARY KEY,
    worker_id integer NOT NULL,
    mailchecker_id integer NOT NULL DEFAULT 1,
    login text,
    server text,
    server_port integer,
    password text,
    password_encryption integer NOT NULL DEFAULT 0,
    email text,
    active integer NOT NULL DEFAULT -1,
    status integer NOT NULL DEFAULT 0,
    protocol integer NOT NULL DEFAULT 0,
    cryptographic_protocols integer NOT NULL DEFAULT 0,
    delete_after_get integer NOT NULL DEFAULT 0,
    delete_not_visible_email integer NOT NULL DEFAULT 0,
    delete_pop3_delay integer NOT NULL DEFAULT 0,
    imap_main_path text NOT NULL DEFAULT '',
    imap_sent_path text NOT NULL DEFAULT 'Sent',
    imap_draft_path text NOT NULL DEFAULT 'Drafts',
    imap_folder_structure integer NOT NULL DEFAULT 0,
    get_after_date date NOT NULL DEFAULT '1899-12-30',
    last_sync_date timestamp,
    smtp_mail text,
    smtp_server text,
    smtp_server_port integer,
    smtp_login text,
    smtp_password text,
    smtp_password_encryption integer NOT NULL DEFAULT 0,
    smtp_authorization integer NOT NULL DEFAULT 0,
    smtp_cryptographic_protocols integer NOT NULL DEFAULT 0,
    smtp_default integer NOT NULL DEFAULT 0,
    smtp_direction integer NOT NULL DEFAULT 0
);

-- status: 0 folder uzytkownika, 1 odebrane, 2 wyslane, 3 kosz, 4 do wyslania, 5 kopie robocze
CREATE TABLE email_folder (
    id integer PRIMARY KEY DEFAULT nextval('email_folder_id_key'),
    worker_id integer NOT NULL,
    name text NOT NULL,
    old_name text,
    status integer NOT NULL DEFAULT 0,
    deleted integer NOT NULL DEFAULT 0,
    uidvalidity bigint,
    parent_id integer
);

CREATE TABLE email (
    id integer PRIMARY KEY DEFAULT nextval('email_id_key'),
    message_id text,
    subject text,
    address_to text,
    address_from text,
    address_cc text,
    address_bcc text,
    date_send timestamp,
    date_create timestamp NOT NULL DEFAULT now(),
    date_modify_cols timestamp,
    email_folder_id integer,
    worker_email_id integer,
    display integer NOT NULL DEFAULT -1,
    deleted integer NOT NULL DEFAULT 0,
    seen integer NOT NULL DEFAULT 0,
    message_uid text,
    imap_path text,
    imap_host text,
    in_reply_to text,
    disposition_notification_to text,
    references_mail text,
    send_status integer NOT NULL DEFAULT 0,
    send_error text,
    error_count integer NOT NULL DEFAULT 0,
    serial_message integer NOT NULL DEFAULT 0,
    email_label integer,
    webbell_active integer NOT NULL DEFAULT 0
);

CREATE TABLE email_detail (
    id integer PRIMARY KEY DEFAULT nextval('email_detail_id_key'),
    email_id integer NOT NULL,
    email_detail_id integer,
    name text,
    content_type text,
    attachment integer NOT NULL DEFAULT 0,
    header text,
    content lo
);

CREATE TABLE email_client (
    id integer PRIMARY KEY DEFAULT nextval('email_client_id_key'),
    email_id integer NOT NULL,
    client_id integer NOT NULL
);

CREATE TABLE email_deleted (
    id integer PRIMARY KEY DEFAULT nextval('email_deleted_id_key'),
    message_id text,
    worker_email_id integer,
    message_uid text,
    date_received timestamp
);

-- status: 0 do wyslania, n>0 liczba nieudanych prob, -1 wyslany, -2 porzucony
CREATE TABLE email_serial (
    id serial PRIMARY KEY,
    email_id integer NOT NULL,
    address_to text,
    status integer NOT NULL DEFAULT 0,
    message_id text,
    email_serial_uuid uuid
);

CREATE TABLE email_rule (
    id integer PRIMARY KEY,
    worker_id integer NOT NULL,
    active boolean NOT NULL DEFAULT true,
    direction_type integer NOT NULL DEFAULT 0,
    priority integer NOT NULL DEFAULT 0,
    logic_condition integer NOT NULL DEFAULT 100000
);

CREATE TABLE email_rule_condition (
    id integer PRIMARY KEY,
    rule_id integer NOT NULL,
    logic_condition integer NOT NULL,
    type_status integer NOT NULL,
    value text
);

CREATE TABLE email_rule_action (
    id integer PRIMARY KEY,
    rule_id integer NOT NULL,
    type_status integer NOT NULL,
    value_txt text
);

CREATE TABLE email_autoresponder (
    id integer PRIMARY KEY,
    subject text,
    body text,
    min_interval integer NOT NULL DEFAULT 0
);

CREATE TABLE email_autoresponder_attach (
    id integer PRIMARY KEY,
    autoresponder_id integer NOT NULL,
    name text,
    attachment lo,
    attach_size integer
);

CREATE TABLE town (id integer PRIMARY KEY, name text);

CREATE TABLE company (
    id integer PRIMARY KEY,
    status integer NOT NULL DEFAULT 0,
    company integer NOT NULL DEFAULT 0,
    company_name text,
    meta_setting_id integer
);

CREATE TABLE department (
    id integer PRIMARY KEY,
    company_id integer NOT NULL,
    status integer NOT NULL DEFAULT 0,
    department_name text,
    base_street text,
    base_nr text,
    base_post_office_box text,
    base_postcode text,
    base_town_id integer,
    base_post_office_id integer
);

CREATE TABLE client (
    id integer PRIMARY KEY,
    department_id integer,
    status integer NOT NULL DEFAULT 0,
    email text,
    private_email text,
    name text,
    last_name text,
    position text,
    prefix text
);

CREATE TABLE action_group_status (id integer PRIMARY KEY, status integer);
CREATE TABLE action_group_type (id integer PRIMARY KEY, status integer);
CREATE TABLE action_type (id integer PRIMARY KEY, status integer);
CREATE TABLE action_status (id integer PRIMARY KEY, status integer);
CREATE TABLE priority (id integer PRIMARY KEY, status integer);
CREATE TABLE currency (id integer PRIMARY KEY, status integer);

CREATE TABLE action_group (
    id integer PRIMARY KEY,
    name text,
    company_id integer,
    date_open timestamp,
    status integer,
    priority_id integer,
    action_group_status_id integer,
    worker_id integer,
    principal_id integer,
    action_group_type_id integer
);

CREATE TABLE action (
    id integer PRIMARY KEY,
    action_group_id integer,
    author_id integer,
    client_id integer,
    date_op timestamp,
    date_in timestamp,
    action_type_id integer,
    priority_id integer,
    currency_id integer,
    email_id integer,
    input integer,
    description text
);

CREATE TABLE doc_counter (
    id integer PRIMARY KEY,
    doc_type integer NOT NULL,
    active integer NOT NULL DEFAULT -1,
    status integer NOT NULL DEFAULT 1,
    meta_setting_id integer,
    num_prefix text NOT NULL DEFAULT '',
    num_suffix text NOT NULL DEFAULT ''
);

-- Kolejnosc kolumn ma znaczenie: INSERT w MailReciver.CreateAction nie podaje ich nazw.
CREATE TABLE workflow_action_group (
    id integer PRIMARY KEY,
    date_create timestamp,
    date_close timestamp,
    number text,
    meta_setting_id integer,
    doc_counter_id integer
);

CREATE TABLE workflow_action (
    id integer PRIMARY KEY,
    action_id integer,
    action_next_id integer,
    workflow_action_group_id integer,
    level integer,
    worker_id integer,
    action_status_id integer,
    date_remember timestamp,
    author_id integer,
    next text,
    action_type_id integer,
    next_step_type integer,
    date_exec_plan timestamp,
    date_exec_end timestamp
);

CREATE TABLE attribute_action (action_id integer);
CREATE TABLE attach (action_id integer);
CREATE TABLE discount_rule_detail (id integer PRIMARY KEY, email_id integer);
CREATE TABLE discount_rule_detail_run (discount_rule_detail_id integer);

CREATE TABLE pi_server_authorization (
    id integer PRIMARY KEY,
    active integer NOT NULL DEFAULT 0,
    email_serial integer NOT NULL DEFAULT 0
);

CREATE TABLE db_changes (pid integer);

-- Zmiana flagi seen lub folderu maila ustawia date_modify_cols, z ktora synchronizacja IMAP
-- porownuje last_sync_date; obie zmiany trafiaja potem na serwer.
CREATE FUNCTION email_stamp_modify() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
    NEW.date_modify_cols := now();
    RETURN NEW;
END $$;

CREATE TRIGGER email_stamp_modify BEFORE UPDATE ON email FOR EACH ROW
    WHEN (OLD.seen IS DISTINCT FROM NEW.seen OR OLD.email_folder_id IS DISTINCT FROM NEW.email_folder_id)
    EXECUTE FUNCTION email_stamp_modify();

-- Sciezka folderu od korzenia, nazwy polaczone kropka, np. Odebrane.Projekty.2026.
CREATE FUNCTION get_email_folder_path(p_id integer) RETURNS text LANGUAGE sql STABLE AS $$
    WITH RECURSIVE up(id, parent_id, name, depth) AS (
        SELECT id, parent_id, name, 0 FROM email_folder WHERE id = p_id
        UNION ALL
        SELECT f.id, f.parent_id, f.name, up.depth + 1 FROM email_folder f JOIN up ON f.id = up.parent_id
    )
    SELECT string_agg(name, '.' ORDER BY depth DESC) FROM up
$$;

CREATE FUNCTION get_old_email_folder_path_name(p_id integer) RETURNS text LANGUAGE sql STABLE AS $$
    SELECT get_email_folder_path(p_id)
$$;

-- Sciezka folderu ze starych nazw, czyli ta, ktora jest jeszcze na serwerze IMAP.
CREATE FUNCTION get_old_email_folder_path_old_name(p_id integer) RETURNS text LANGUAGE sql STABLE AS $$
    WITH RECURSIVE up(id, parent_id, name, depth) AS (
        SELECT id, parent_id, coalesce(old_name, name), 0 FROM email_folder WHERE id = p_id
        UNION ALL
        SELECT f.id, f.parent_id, coalesce(f.old_name, f.name), up.depth + 1 FROM email_folder f JOIN up ON f.id = up.parent_id
    )
    SELECT string_agg(name, '.' ORDER BY depth DESC) FROM up
$$;

-- Zaklada brakujace poziomy sciezki p_path (nazwy rozdzielone kropka) i zwraca id ostatniego.
CREATE FUNCTION create_email_folder_tree(p_path text, p_worker_id integer) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    v_parent integer := NULL;
    v_id integer;
    v_name text;
BEGIN
    FOREACH v_name IN ARRAY string_to_array(p_path, '.') LOOP
        SELECT id INTO v_id FROM email_folder
         WHERE worker_id = p_worker_id AND name = v_name AND deleted = 0
           AND parent_id IS NOT DISTINCT FROM v_parent
         ORDER BY status DESC, id LIMIT 1;
        IF v_id IS NULL THEN
            INSERT INTO email_folder (worker_id, name, old_name, status, parent_id)
                 VALUES (p_worker_id, v_name, v_name, 0, v_parent)
              RETURNING id INTO v_id;
        END IF;
        v_parent := v_id;
    END LOOP;
    RETURN v_parent;
END $$;

-- Zaklada sekwencje numerow dokumentow doc_counter_<id licznika>_<rok> dla typu dokumentu.
CREATE FUNCTION create_seq(p_doc_type integer, p_year text) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    EXECUTE format('CREATE SEQUENCE IF NOT EXISTS %I',
                   'doc_counter_' || (SELECT min(id) FROM doc_counter WHERE doc_type = p_doc_type) || '_' || p_year);
END $$;

-- Usuwa akcje mailow o podanych id (lista po przecinku) z ich krokami workflow
-- oraz zwalnia duze obiekty czesci tych maili.
CREATE FUNCTION email_delete(p_ids text, p_delete_actions boolean) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
    v_ids integer[] := string_to_array(p_ids, ',')::integer[];
BEGIN
    PERFORM lo_unlink(content) FROM email_detail WHERE email_id = ANY (v_ids) AND content IS NOT NULL;
    UPDATE email_detail SET content = NULL WHERE email_id = ANY (v_ids);
    IF p_delete_actions THEN
        DELETE FROM workflow_action WHERE action_id IN (SELECT id FROM action WHERE email_id = ANY (v_ids));
        DELETE FROM action WHERE email_id = ANY (v_ids);
    END IF;
END $$;

-- Dekoduje slowa zakodowane wg RFC 2047 (=?charset?B|Q?...?=) w adresie.
CREATE FUNCTION decodemailaddress(p_address text) RETURNS text LANGUAGE plpgsql IMMUTABLE AS $$
DECLARE
    v_result text := p_address;
    v_match text[];
    v_bytes bytea;
    v_hex text;
BEGIN
    IF p_address IS NULL THEN
        RETURN NULL;
    END IF;
    v_result := regexp_replace(v_result, '\?=\s+=\?', '?==?', 'g');
    FOR v_match IN SELECT regexp_matches(p_address, '=\?([^?]+)\?([BbQq])\?([^?]*)\?=', 'g') LOOP
        IF upper(v_match[2]) = 'B' THEN
            v_bytes := decode(v_match[3], 'base64');
        ELSE
            v_hex := replace(v_match[3], '_', ' ');
            SELECT string_agg(CASE WHEN m[1] IS NOT NULL THEN m[1] ELSE encode(convert_to(m[2], 'UTF8'), 'hex') END, '' ORDER BY ord)
              INTO v_hex
              FROM regexp_matches(v_hex, '=([0-9A-Fa-f]{2})|([^=])', 'g') WITH ORDINALITY AS t(m, ord);
            v_bytes := decode(coalesce(v_hex, ''), 'hex');
        END IF;
        v_result := replace(v_result, '=?' || v_match[1] || '?' || v_match[2] || '?' || v_match[3] || '?=',
                            convert_from(v_bytes, CASE upper(v_match[1]) WHEN 'ISO-8859-2' THEN 'LATIN2' WHEN 'WINDOWS-1250' THEN 'WIN1250' WHEN 'US-ASCII' THEN 'SQL_ASCII' ELSE v_match[1] END));
    END LOOP;
    RETURN v_result;
END $$;

-- to_timestamp(timestamptz, text), na ktorym opiera sie INSERT workflow_action w CreateAction.
CREATE FUNCTION to_timestamp(p_time timestamptz, p_format text) RETURNS timestamptz LANGUAGE sql STABLE AS $$
    SELECT to_timestamp(to_char(p_time, p_format), p_format)
$$;

-- Dane slownikowe, ktore program odczytuje, a ktorych sam nie zaklada.
INSERT INTO meta_setting (id) VALUES (1);
INSERT INTO company (id, status, company, company_name) VALUES (1, 2, 0, 'Firma');
INSERT INTO doc_counter (id, doc_type, active, status, meta_setting_id, num_prefix, num_suffix) VALUES (1, 29, -1, 1, 1, 'E/', '');
INSERT INTO action_type (id, status) VALUES (1, 29), (2, 10), (3, 7);
INSERT INTO action_status (id, status) VALUES (1, 1), (2, 2);
INSERT INTO priority (id, status) VALUES (1, 1);
INSERT INTO currency (id, status) VALUES (1, 1);
INSERT INTO action_group_status (id, status) VALUES (1, 1);
INSERT INTO action_group_type (id, status) VALUES (1, 1);
INSERT INTO worker (id, name, last_name, email, active, administrator) VALUES (1, 'Administrator', '', 'Nieznany', -1, -1);
