/*
 * Checked exception that CRC5Encryptor throws when the input length doesn't form whole words or
 * word pairs.
 */
package com.zenreno.mailchecker;

class ERC5BadSize extends Exception{
	public ERC5BadSize(){
		super("Niepoprawna dlugosc ciagu wejsciowego");
	}
}
