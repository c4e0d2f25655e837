package com.obberel.onshape.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

/**
 * Static helpers for big-endian byte buffers, string-to-byte copying, SharedPreferences and an
 * emulator check. The LogD and LogI methods have empty bodies, so errors passed to them by
 * toString and StringTO leave no trace.
 */
public class Utils {
    // Los logs están desactivados
    public static void LogD(String mensaje, Throwable tr) {
    }
    public static void LogD(String mensaje) {
    }
    public static void LogI(String mensaje, Throwable tr) {
    }
    public static void LogI(String mensaje) {
    }

    public static void LogToast(Context con, String TAGFUNCION, Exception e) {
        Toast.makeText(con, TAGFUNCION + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 0..255 to a signed byte, e.g. 200 becomes 200 - 256 = -56. Values of 256 or more give
     * 0, and any value below 128, including negatives, is cast directly.
     */
    public static byte toByte(int i) {
        byte resultado = 0;

        if (i < 128) {
            // Si es menor de 128, se devuelve el propio valor
            resultado = (byte) i;
        }
        else {
            if (i < 256) {
                // Si está entre 128 y 255, se resta 256 para obtener el byte con signo
                resultado = (byte) (i - 256);
            }
        }
        return resultado;
    }
    /**
     * Reverses toByte: -56 becomes -56 + 256 = 200, so the result is always in 0..255.
     */
    public static int toInt(byte b) {
        int resultado = 0;

        if (b >= 0) {
            resultado = b;
        }
        else {
            resultado = b + 256;
        }

        return resultado;
    }
    /**
     * Joins two bytes, high byte first, into a signed 16-bit value, e.g. 0xFF and 0xFE give (255
     * << 8) + 254 = 65534, which truncates to -2.
     */
    public static int ToInt16 (byte pHH, byte pLL) {
        // GARANTIZAR EL RESULTADO POSITIVO CONVIRTIENDO LOS BYTES A Int
        int rh = toInt(pHH);
        int rl = toInt(pLL);

        // CALCULAR EL VALOR
        rh = rh << 8;
        rh += rl;

        // TRUNCAR A short
        short cs = (short) rh;

        return cs;
    }
    /**
     * Writes the low 16 bits of valor high byte first, e.g. 300 stores 1 and then 44; BFF needs
     * room at pos and pos+1.
     */
    public static void IntTO(byte[] BFF, int pos, int valor) {
        byte LL = (byte)(valor & 255);
        byte HH = (byte)(valor>>8 & 255);

        BFF[pos]   = HH;
        BFF[pos+1] = LL;
    }

    /**
     * Reads four bytes, high byte first, as an unsigned 32-bit value in the range 0 to 4294967295.
     */
    public static long toLong(byte HH3, byte HH2, byte HH1, byte LL) {
        // Each byte is taken as 0..255 through toInt, so LL of -1 adds 255.
        long l = toInt(LL) + toInt(HH1)*256L + toInt(HH2)*65536L + toInt(HH3)*16777216L;
        return l;
    }
    /**
     * Writes the low 32 bits of valor in the order toLong reads them, so toLong gives back valor
     * whenever valor fits in 32 unsigned bits.
     */
    public static void LongTO(byte[] BFF, int pos, long valor) {
        byte LL = (byte)(valor & 255);
        byte H1 = (byte)(valor>>8 & 255);
        byte H2 = (byte)(valor>>16 & 255);
        byte H3 = (byte)(valor>>24 & 255);

        BFF[pos]   = H3;
        BFF[pos+1] = H2;
        BFF[pos+2] = H1;
        BFF[pos+3] = LL;
    }

    public static String toString(byte[] BF, int pos, int len){
        char[] CHS = new char[len];
        for (int I = pos; I < pos+len; I++) {
            try {
                CHS[I - pos] = (char) BF[I];
            }
            catch(Exception ee){
                LogD( "[EFDevice] Error en toString()", ee);
                break;
            }
        }
        return new String(CHS);
    }
    /**
     * Each char keeps only its low 8 bits. If the buffer is too short, the bytes written before
     * the exception stay in place.
     */
    public static void StringTO(byte[] BF, int pos, String IN){
        char[] CHS = IN.toCharArray();
        try {
            for (int I = pos; I < CHS.length + pos; I++) {
                BF[I] = (byte) CHS[I - pos];
            }
        }
        catch(Exception e) {
            LogD( "Excepción en Utils.StringTO: ", e);
        }
    }
    /**
     * The preference file name is also used as the key. commit writes synchronously, unlike the
     * apply in Programas.guardaPrograma.
     */
    public static void setSharedPreferences(Context context, String nameShared, String userDevice) {
        SharedPreferences prefs = context.getSharedPreferences(
                nameShared, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(nameShared, userDevice);
        editor.commit();
    }

    public static void deleteSharedPreferences(Context context, String nameShared) {
        SharedPreferences prefs = context.getSharedPreferences(
                nameShared, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Checks the Build properties for common emulator markers; a device that reports none of them
     * is treated as real hardware.
     */
    public static boolean isEmulator() {

        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }
}
