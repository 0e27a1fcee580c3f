/*
 * Implements a symmetric block cipher keyed by a text string, plus a custom six-bit text encoding,
 * so that a string can be turned into a tagged printable token and back. The constructor packs the
 * key text into four 32-bit words and mixes them with a fixed start table into Table. After that,
 * encrypt and decrypt only read Table. encodeString pads the text to an even byte count, encrypts
 * each byte as one word of a pair, flattens the words big-endian and encodes them. decodeString
 * reverses every step and returns an empty string on a missing prefix or a bad length.
 */
package com.zenreno.mailchecker;

public class CRC5Encryptor {
	
	// Stałe
	private final int KEYSIZE = 16;		// Rozmiar klucza
	private final int ShiftLeft = 1;
	private final int ShiftRight = 2;
	/**
	 * Must stay a power of two, because the mixing loop wraps j with & (KeyWords - 1) rather than
	 * a modulo.
	 */
	private final int KeyWords = 4;		// Liczba słów - 32bit
	private final int NumRounds = 15;	// Ilość rund szyfrowania
	/**
	 * Must stay 32, because the constructor wraps its table index with & 0x001F.
	 */
	private final int TableSize = 32;	// NumRounds*2+2
	private final String Codes64 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+/";	// Tabela kodowań Base64
	
	// Inne
	private int shift = 0;
	/**
	 * shift and keyCounter are setKeyChar's write cursor: shift is the byte lane in a word and
	 * keyCounter is the byte index in the 16-byte key; both wrap, so a 17th character overwrites
	 * the first key byte.
	 */
	private int keyCounter = 0;
	private int Table[];
	private int key[];
	
	// Obrót bitów
	protected int rot(int value, int shift, int direction){
		int ret;
		// Only the low five bits count, so a rotation by 33 is a rotation by 1, and any
		// data-dependent amount, such as lb in encrypt, is valid.
		shift &= 0x001F;
		int comp = 32 - shift;
		// With shift 0, comp is 32, and Java also masks shift distances to five bits, so value >>>
		// 32 is value itself and the result is value unchanged.
		if(direction == ShiftLeft) ret = value << shift | value >>> comp;
		else ret = value >>> shift | value << comp;				
		return ret;
	}
	
	// Dodawanie po jednym znaku do tablicy klucza
	protected void setKeyChar(byte ch){
		int r = keyCounter >>> 2;		// Numer slowa w kluczu
		key[r] &= ~(0x00FF << shift);	// Czyszczenie starej zawartości na podanej pozycji
		// The byte is promoted to int with sign extension, so for values of 0x80 and above the OR
		// also sets the bits above this lane.
		key[r] |= (ch << shift);
		shift = (shift + 8) & 0x001F;	//multimoduł
		keyCounter = (keyCounter + 1) & 0x000F;
	}
	
	// Szyfrowanie dwóch słów
	public void encrypt(int[] segment, int[] encryptedSegment){
		int la, lb;
		
		// The first two table words are added before any round; decrypt removes them last.
		la = segment[0] + Table[0];
		lb = segment[1] + Table[1];
		for(int n=1; n <= NumRounds; n++){
			int i = n << 1;
			// Each half is XORed with the other, rotated left by the other's low five bits, and
			// then a round word is added; lb's update uses the new la, so these two lines can't be
			// swapped.
			la = rot((la ^ lb), lb, ShiftLeft) + Table[i];
			lb = rot((la ^ lb), la, ShiftLeft) + Table[i+1];
		}
		encryptedSegment[0] = la;
		encryptedSegment[1] = lb;
	}
	
	// Deszyfrowanie dwóch słów
	public void decrypt(int[] segment, int[] encryptedSegment){
		int la, lb;
		// Here la carries the second word and lb the first, so each round first undoes the second
		// word's update (Table[i+1]) and then the first word's (Table[i]), the reverse of
		// encrypt's order.
		la = segment[1];
		lb = segment[0];
		for(int n= NumRounds; n > 0; n--){
			int i = n << 1;
			la = la - Table[i+1];
			la = rot(la, lb, ShiftRight) ^ lb;
			lb = lb - Table[i];
			lb = rot(lb, la, ShiftRight) ^ la;
		}
		
		// Subtracting the first two table words last gives back the plain pair, which is written
		// into the second argument.
		encryptedSegment[1] = la - Table[1];
		encryptedSegment[0] = lb - Table[0];
	}
		
	// Konstruktor
	// Inicjuje tablicę algorytmu oraz tablicę klucza (przygotowuje dane na bazie podanych parametrów)
	public CRC5Encryptor(String src) {
		// Fixed start values, copied into Table before key mixing; every instance starts from the
		// same 32 words.
		int[] tIni = { 0xB7E15163, 0x5618CB1C, 0xF45044D5, 0x9287BE8E, 0x30BF3847, 0xCEF6B200, 0x6D2E2BB9, 0x0B65A572,
                0xA99D1F2B, 0x47D498E4, 0xE60C129D, 0x84438C56, 0x227B060F, 0xC0B27FC8, 0x5EE9F981, 0xFD21733A,
                0x9B58ECF3, 0x399066AC, 0xD7C7E065, 0x75FF5A1E, 0x1436D3D7, 0xB26E4D90, 0x50A5C749, 0xEEDD4102,
                0x8D14BABB, 0x2B4C3474, 0xC983AE2D, 0x67BB27E6, 0x05F2A19F, 0xA42A1B58, 0x42611511, 0xE0990ECA};		
		Table = new int[TableSize];
		key = new int[KeyWords];
		int A, B;
		int i, j;
		
		// Tworzenie klucza z podanego tekstu
		for(int n=0; n< src.length(); n++) setKeyChar((byte)src.charAt(n));
		// Kopiowanie klucza startowego do tablicy
		for(int n=0; n<TableSize;n++) Table[n] = tIni[n];
		
		A = B = i = j = 0;
		// Runs 3*32+1 = 97 times, so Table is swept three times plus one word and each key word
		// about 24 times; A and B carry the latest table and key words forward, chaining each
		// entry to all the earlier ones.
		for(int n = 0; n <= 3 * TableSize; n++){
			Table[i] = rot(Table[i] + A + B, 3, ShiftLeft);
			A = Table[i];
			key[j] = rot(key[j] + A + B, A + B, ShiftLeft);
			B = key[j];
			i = (i+1) & 0x001F;	//multimoduł
			j = (j+1) & (KeyWords - 1);
		}
												
	}
	
	// Konwersje
	// Byte->Int
	public int[] ByteArrayToIntArray(byte[] src) throws ERC5BadSize{
		// Input must be whole 32-bit words, read big-endian: bytes 01 02 03 04 give 0x01020304.
		if(src.length % 4 != 0) throw new ERC5BadSize();
		int[] ret = new int[src.length / 4];
		for(int i=0; i<ret.length; i++)
			for(int n=0; n<4; n++){
				ret[i] <<= 8;
				// The mask stops a negative byte's sign extension from overwriting the bytes
				// already shifted in.
				ret[i] |= 0xFF&src[i*4+n];
			}
		return ret;
	}
	// Int->Byte
	public byte[] IntArrayToByteArray(int[] src){
		byte[] ret = new byte[src.length * 4];
		for(int i=0; i<src.length; i++){
			int x = src[i];
			for(int n=3; n>=0; n--){
				// Filling from the last byte backwards while shifting right gives big-endian
				// order, the inverse of ByteArrayToIntArray.
				ret[i*4+n] = (byte) x;
				x >>>= 8;
			}
		}
		return ret;
	}
	
	// Kodowanie Base64
	protected String Encode64(byte[] src){
		String res = "";
		byte bt = 0;//bufor
		
		int i = 6;//bity
		for(int z=0; z < src.length; z++) {
			byte cur = src[z];
			// Each byte gives its top i bits to the pending character and keeps its low bits in bt
			// for the next one; i goes 6, 4, 2, so three bytes make four characters.
			res += Codes64.charAt((byte) (bt | ~(0x00FF << i) & cur >>> 8 - i));
			bt = (byte) ((~(0x00FF << 8 - i) & cur) << i - 2);
			i -= 2;
			// A pending character is flushed after a full three-byte group or at the end of input,
			// with no padding character: two bytes give three characters, the last holding the
			// final four bits shifted up by two.
			if(i == 0 || z == src.length - 1) {
				res += Codes64.charAt(bt);
				bt = 0;
				i = 6;
			}			
		}
		return res;
	}
			
	// Dekodowanie Base64
	protected byte[] Decode64(String src){
		// The floor of chars*6/8 drops the spare bits of a partial group: three characters give
		// two bytes.
		byte[] ret = new byte[(src.length()*6)/8];
		int ai = 0;
		int bi = 8;
		byte bt = 0;
		for(int i=0; i<src.length(); i++){
			byte r = (byte) Codes64.indexOf(src.charAt(i));
			// bi == 8 starts a four-character group: the first character only fills the top six
			// bits of a byte, and each later one completes the pending byte and starts the next,
			// with bi going 2, 4, 6 and then back to 8.
			if(bi == 8){
				bt = (byte) (r << 2);
				bi = 2;
			}
			
			else{
				bt |= ((~(0xff << bi)) & r >>> (6 - bi));
				ret[ai++] = bt;
				bt = (byte) (r << (bi + 2));
				bi += 2;
			}
		}
		return ret;
	}

	// Kodowanie wiadomości
	// Dane wejściowe podzielone na pary bajtów są szyfrowane jako dwa 32-bitowe słowa
	public byte[] encode(byte[] sce){
		// Each input byte becomes one word, so n bytes give 4n output bytes; the length must be
		// even, or reading sce[i + 1] throws ArrayIndexOutOfBoundsException, and encodeString pads
		// to ensure this.
		int[] temp = new int[sce.length];
		int[] encryptedBuffer = new int[2];
		int[] tempEncodeBuffer = new int[2];
		
		int i = 0;
		while(i< sce.length){
			// Bytes are sign-extended into the words, so 0xFF enters the cipher as -1; decode
			// keeps only the low byte, so the value still round-trips.
			tempEncodeBuffer[0] = sce[i];
			tempEncodeBuffer[1] = sce[i + 1];
			encrypt(tempEncodeBuffer, encryptedBuffer);
			temp[i] = encryptedBuffer[0];
			temp[i + 1] = encryptedBuffer[1];
			i += 2;
		}
		
		return IntArrayToByteArray(temp);
	}
	
	// Dekodowanie wiadomości
	public byte[] decode(byte[] etxt)throws ERC5BadSize{
		int[] etxti = ByteArrayToIntArray(etxt);
		// Pairs need an even word count, which means whole 8-byte blocks of input.
		if(etxti.length % 2 != 0) throw new ERC5BadSize();
		byte[] ret = new byte[etxti.length];
		int[] tempDecodeBuffer = new int[2];
		int[] decryptedBuffer = new int[2];
		int i = 0;
		while(i <  etxti.length){
			tempDecodeBuffer[0] = etxti[i];
			tempDecodeBuffer[1] =  etxti[i + 1];
			decrypt(tempDecodeBuffer, decryptedBuffer);
			ret[i] = (byte) decryptedBuffer[0];
			ret[i+1] = (byte) decryptedBuffer[1];
			i += 2;
		}
		return ret;
	} 
	
	// Szyfrowanie tekstu
	public String encodeString(String rawtext){
		// getBytes and new String in decodeString both use the platform default charset, so both
		// ends need the same default.
		byte[] bytetxt = rawtext.getBytes();
		// An odd length gets one zero byte appended: "abc" becomes 4 bytes, then 16 encrypted
		// bytes, then 22 characters after the prefix.
		if(bytetxt.length%2 == 1){
			byte[] temp = new byte[bytetxt.length+1];
			for(int i=0; i<bytetxt.length; i++) temp[i] = bytetxt[i];
			temp[bytetxt.length] = 0;
			bytetxt = temp;
			temp = null;
		}
		
		return "[al01]"+Encode64(encode(bytetxt));
	}
	// Deszyfrowanie tekstu
	public String decodeString(String src){
		try{
			if(! src.startsWith("[al01]")) return "";
			// replaceFirst takes a regex, so the brackets are escaped; because startsWith was just
			// checked, the match is the leading tag.
			byte[] temp = Decode64(src.replaceFirst("\\[al01\\]", ""));
			byte[] ret = decode(temp);
			
			temp = null;
			if(ret.length==0) return "";
			// Only one trailing zero is removed, matching the single pad byte that encodeString
			// may add.
			if(ret[ret.length-1] ==0){
				temp = new byte[ret.length-1];
				for(int i=0; i<temp.length; i++) temp[i] = ret[i];
				ret = temp;
			}			
			return new String(ret);				
		}catch(ERC5BadSize e){
			return "";
		}
	}
}
