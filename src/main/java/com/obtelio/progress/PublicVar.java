/*
 * Groups public static final constants: four int values and one https URL string, all read
 * directly through the class.
 */
package com.obtelio.progress;

public class PublicVar {
    public final static int loadMaxAg =3;
    public final static int loadMax =1;
    public final static int numLoadAg = 0;
    public final static int numload = 1;
    public final static String apiConnect = "https://files.example/app-config.txt";
    
}
