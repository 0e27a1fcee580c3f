/*
 * Build identification constants: version string, compile stamp and program name.
 */
package com.zenreno.mailchecker;

public class Version {

    static public final String version = "12.3.0.3 ";
    static public final String dateCompile = "03.07.2025 13:26:20";
    static public final String programName = "mailchecker";
}
