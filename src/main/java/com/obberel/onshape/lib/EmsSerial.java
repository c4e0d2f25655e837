/*
 * Derives a device-bound activation code and checks it against codes kept in private files. A
 * six-character hex random, saved in shared preferences under EMS_RANDOM, is mixed with the
 * ANDROID_ID and the Bluetooth address into a numeric serial. getEncryptedSerial turns that serial
 * into a base-36 string, which compruebaCodigoL1 compares with a given L1 and compruebaL1 compares
 * with the L1 saved by almacenaL1. On a fresh install compruebaL1 seeds the random that
 * getLongSerial needs, and cambiaRandom replaces it, which changes the serial so a previously
 * stored L1 stops matching. The L2 code is stored, compared and deleted separately, with no
 * derivation.
 */
package com.obberel.onshape.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.obberel.onshape.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;

public class EmsSerial {
    /**
     * Alphabet for randomString: the sixteen uppercase hexadecimal digits.
     */
    static final String AB = "0123456789ABCDEF";
    /**
     * Single generator shared by every random string this class makes.
     */
    static SecureRandom rnd = new SecureRandom();
    //guarda nombres de fichero del L1 y L2
    private static final String NAME_L1 = Character.toString((char) 108) + Character.toString((char) 105) + Character.toString((char) 99) + Character.toString((char) 46) + Character.toString((char) 108) + Character.toString((char) 105) + Character.toString((char) 99);
    /**
     * Both names refer to files in the app's private files directory, written with openFileOutput
     * and checked for existence through getFilesDir.
     */
    private static final String NAME_L2 = Character.toString((char) 108) + Character.toString((char) 105) + Character.toString((char) 105) + Character.toString((char) 46) + Character.toString((char) 108) + Character.toString((char) 105) + Character.toString((char) 46);

    //cadena aleatroia de longitud len
    private static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        // Each of the len characters is picked uniformly from AB, so randomString(6) yields
        // something like "3F0A9C".
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    //nuevo random extra cuando se consigue el L1
    private static String creaNuevoRandom(Context context) {
        // The context is unused; the result is always six characters, which getLongSerial depends
        // on because it reads indexes 0, 2 and 4.
        String random = EmsSerial.randomString(6);
        return random;
    }

    //leer el random anterior almacenado si existe
    private static String leeRandom(Context context) {
        SharedPreferences prefs;
        String random = "";
        prefs = context.getSharedPreferences("EMSPrefs", Context.MODE_PRIVATE);
        // Gives "" when nothing has been saved yet, which compruebaL1 treats as the first run.
        random = prefs.getString("EMS_RANDOM", "");
        return random;
    }

    //guarda nuevo random generado
    private static void guardaRandom(Context context, String random) {
        SharedPreferences prefs = context.getSharedPreferences("EMSPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("EMS_RANDOM", random);
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a leeRandom right afterwards sees the new value.
        editor.apply();
    }

    //almacena el nuevo random
    public static void cambiaRandom(Context context) {
        // Since the serial is built from the random, any L1 stored before this call no longer
        // matches after it.
        String random = creaNuevoRandom(context);
        guardaRandom(context, random);
    }

    //obtiene el valor MAC del BLUETOOTH local del telefono
    private static String getBTMacAddress(Context context) {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // if device does not support Bluetooth
        if (bt == null) {
            Utils.LogD(context.getString(R.string.error_l1));
            return "";
        }
        String macAddress = bt.getAddress();
        // When the adapter reports this fixed address, the value is read from the secure
        // "bluetooth_address" setting instead; any exception there yields "".
        if (macAddress.equals("02:00:00:00:00:00")) {
            try {
                macAddress = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
            } catch (Exception e) {
                return "";
            }
        }
        return macAddress;
    }

    //obtieen el valor ANDROID_ID del telefono
    public static String getAndroidID(Context context) {
        // One of the three inputs mixed into the serial by getLongSerial.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    //Obtiene el valor Long del numero de serie del telefono para generar el L1
    private static long getLongSerial(Context context) {
        //el string final se forma con caracteres del random + android_id + Mac Bluetooth
        String saltoTotID;
        String totID;
        // Precondition: the random must hold at least five characters or the substring calls below
        // throw; compruebaL1 seeds it before computing the serial.
        String random = leeRandom(context);
        String android_id = getAndroidID(context);
        String macAddress = getBTMacAddress(context);
        StringBuilder sb = new StringBuilder(20);
        // The ID is built as random[0] + ANDROID_ID + random[2] + Bluetooth address + random[4];
        // random[1], random[3] and random[5] are never used.
        String temp = random.substring(0, 1);
        sb.append(temp);
        sb.append(android_id);
        temp = random.substring(2, 3);
        sb.append(temp);
        sb.append(macAddress);
        temp = random.substring(4, 5);
        sb.append(temp);
        totID = sb.toString();
        //quitar los caracteres especiales
        saltoTotID = "";
        // Keeps letters and digits only, so the colons of the MAC address are dropped before
        // weighting.
        for (int i = 0; i < totID.length(); i++) {
            char car = totID.charAt(i);
            if (Character.isLetterOrDigit(car))
                saltoTotID = saltoTotID + car;
        }
        totID = saltoTotID.toUpperCase();
        long suma = 0;
        // Each character adds its numeric value times its index to the fourth power: for "A1B",
        // 'A' (10) at index 0 adds 0, '1' adds 1·1 and 'B' (11) adds 11·16, giving 177. The first
        // character never counts, and each step is computed in double and cast back to long.
        for (int i = 0; i < totID.length(); i++) {
            char car = totID.charAt(i);
            if (Character.isLetterOrDigit(car)) {
                suma = (long) (suma + Character.getNumericValue(car) * Math.pow(i, 4.0));
            }
        }
        return suma;
    }


    //Obtiene el L1 en función del random almacenado
    public static String getSerial(Context context) {
        Long serial;
        String id;
        serial = getLongSerial(context);
        // Plain decimal form of the same number that getEncryptedSerial encodes.
        id = String.valueOf(serial);
        return id;
    }

    //Obtiene el L1 encriptado: numero de serie rotado 5 bits a la izquierda, mas 54
    public static String getEncryptedSerial(Context context) {
        Long serial;
        String id;
        String encriptedId;
        serial = getLongSerial(context);
        // A rotation, not a shift, so the top five bits wrap round instead of being lost.
        Long b = Long.rotateLeft(serial, 5);
        b = b + 54;
        //se encriptan en base 36
        encriptedId = Long.toString(b, 36);
        // Worked through: 177 rotates to 5664, plus 54 is 5718, which base 36 writes in lowercase
        // as "4eu".
        return encriptedId;
    }

    //guarda el l1 String
    public static void almacenaL1(String l1,Context context) {
        try {
            // MODE_PRIVATE replaces any earlier content, so only the latest L1 is kept.
            OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(NAME_L1,Context.MODE_PRIVATE));
            out.write(l1);
            out.close();
        } catch (IOException e) {
            Utils.LogD(context.getString(R.string.error_ext_l1),e);
        }
    }

    private static String leeL1(Context context) {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(NAME_L1);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            // Only the first line is read; an empty file gives null, which never equals the
            // encrypted serial in compruebaL1.
            ret = bufferedReader.readLine();
            inputStream.close();
        }
        catch (FileNotFoundException e) {
            // On a missing or unreadable file the error is logged and "" is returned.
            Utils.LogD(context.getString(R.string.error_l1_404),e);
        } catch (IOException e) {
            Utils.LogD(context.getString(R.string.error_l1_reading),e);
        }
        return ret;
    }

    //comprueba la activacion del L1 recibido del servidor y el encriptado localmente
    public static boolean compruebaCodigoL1(Context context,String l1){
        // Recomputes the code from the current random, so an L1 made for an earlier random does
        // not match.
        String encripted = getEncryptedSerial(context);
        return encripted.equals(l1);
    }

    //compruebaL1 Si existe el fichero de L1 oK SI el L1 encriptado es igual al L1
    // con esto comprueba si guardo un random alguna vez
    public static boolean compruebaL1(Context context) {
        boolean activo = false;
        String random = leeRandom(context);
        // First run: a random is created and saved, but the check still fails because no L1 can
        // yet exist for it.
        if (random == null || random.isEmpty()) {
            random = creaNuevoRandom(context);
            guardaRandom(context, random);
            return false;
        } else {
            String encripted = getEncryptedSerial(context);
            if (encripted.isEmpty()) {
                return false;
            }
            File datafile = new File(context.getFilesDir(), NAME_L1);
            // Checking existence first avoids the not-found logging in leeL1 on a device that was
            // never activated.
            if (!datafile.exists()) {
                return false;
            }
            String almacenado = leeL1(context);
            // Exact, case-sensitive match against the lowercase base-36 form that
            // getEncryptedSerial produces.
            activo = (encripted.equals(almacenado));
        }
        return activo;
    }

    //guarda L2
    public static void almacenaL2(String l1,Context context) {
        try {
            // Writes the given code (the parameter named l1) to the L2 file, replacing earlier
            // content.
            OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(NAME_L2,Context.MODE_PRIVATE));
            out.write(l1);
            out.close();
        } catch (IOException e) {
            Utils.LogD(context.getString(R.string.error_ext_l1),e);
        }
    }

    private static String leeL2(Context context) {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(NAME_L2);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            ret = bufferedReader.readLine();
            inputStream.close();
        }
        catch (FileNotFoundException e) {
            // As in leeL1, failures are logged and "" is returned.
            Utils.LogD(context.getString(R.string.error_l1_404),e);
        } catch (IOException e) {
            Utils.LogD(context.getString(R.string.error_l1_reading),e);
        }
        return ret;
    }

    //comprueba que se guardo un L2 activado
    public static boolean compruebaL2(String codigo, Context context){
        try {
            File datafile = new File(context.getFilesDir(), NAME_L2);
            if (!datafile.exists()) {
                return false;
            }
            String almacenado = leeL2(context);
            // A null from an empty file makes equals throw here; the catch turns that, like any
            // other failure, into false.
            return (almacenado.equals(codigo));
        }catch (Exception e){
            return false;
        }
    }

    //Borra el l2 si existe
    public static void deleteL2(Context context){
        try {
            File datafile = new File(context.getFilesDir(), NAME_L2);
            // The result of delete is not checked and any exception is ignored, so a missing file
            // is not an error.
            datafile.delete();
        }catch (Exception e){}
    }

}
