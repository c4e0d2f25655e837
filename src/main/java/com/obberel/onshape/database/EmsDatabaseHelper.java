/*
 * Stores training sessions in a local SQLite database through one shared SQLiteOpenHelper returned
 * by getsInstance. The framework calls onConfigure each time a connection opens. It then calls
 * onCreate on first use to build the sesiones and equipos tables, or onUpgrade to rebuild them
 * when DATABASE_VERSION changes. addSesion writes one SesionDB row in a transaction, getSesiones
 * reads every row back, deleteSesion removes one row by id and getNumRecsSesiones counts the rows.
 * The equipos table is only created and dropped here; no method in this class reads or writes it.
 */
package com.obberel.onshape.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obberel.onshape.lib.EmsSerial;
import com.obberel.onshape.lib.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase que gestiona al tabla de persistencia sesiones.
 */
public class EmsDatabaseHelper extends SQLiteOpenHelper {


	// Static instance
	private static EmsDatabaseHelper sInstance;

    // Database Info
    private static final String DATABASE_NAME = "emsDatabase";
    /**
     * Raising this number makes the framework call onUpgrade, which drops both tables, so every
     * stored session and equipo row is lost.
     */
    private static final int DATABASE_VERSION = 1;

    // Table Names
    private static final String TABLA_SESIONES = "sesiones";
	private static final String TABLA_EQUIPOS = "equipos";

	/**
	 * Public and static, so it is shared by every caller in the process. addSesion sets it to true
	 * when EmsSerial.compruebaL2 returns true. From then on every addSesion call returns at once
	 * without writing, and nothing in this class sets it back to false.
	 */
	public static boolean elSwEsLibre = false;

    // Column SESIONES Names
    private static final String KEY_SESION_ID        = "id";
	private static final String KEY_SESION_PRG       = "programa";
	private static final String KEY_SESION_MAC       = "mac";
	private static final String KEY_SESION_ENT       = "entrenador";
	private static final String KEY_SESION_CLI       = "cliente";
	/**
	 * Start and end times are kept as separate integer parts (year, month, day, hour, minutes,
	 * seconds), not as one timestamp column.
	 */
	private static final String KEY_SESION_INI_ANY   = "iniAny";
	private static final String KEY_SESION_INI_MES   = "iniMes";
	private static final String KEY_SESION_INI_DIA   = "iniDia";
	private static final String KEY_SESION_INI_HORA  = "iniHora";
	private static final String KEY_SESION_INI_MINS  = "iniMins";
	private static final String KEY_SESION_INI_SECS  = "iniSecs";
	private static final String KEY_SESION_FIN_ANY   = "finAny";
	private static final String KEY_SESION_FIN_MES   = "finMes";
	private static final String KEY_SESION_FIN_DIA   = "finDia";
	private static final String KEY_SESION_FIN_HORA  = "finHora";
	private static final String KEY_SESION_FIN_MINS  = "finMins";
	private static final String KEY_SESION_FIN_SECS  = "finSecs";
	private static final String KEY_SESION_TIEMPO    = "tiempo";
	private static final String KEY_SESION_TAB_KEY   = "tabletClave";
	private static final String KEY_SESION_TAB_ID    = "tabletId";

	// Column EQUIPOS Names
	private static final String KEY_EQUIPO_ID       = "id";
	private static final String KEY_EQUIPO_MAC      = "mac";
	private static final String KEY_EQUIPO_FECHA    = "fecha";
	private static final String KEY_EQUIPO_INFO     = "info";


	// Estática
	public static synchronized EmsDatabaseHelper getsInstance(Context context){

		// Utilizamos el applicationContext para evitar fugas de memoria
		if(sInstance == null){
			sInstance = new EmsDatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		// onConfigure runs for every connection before onCreate or onUpgrade. SQLite's foreign-key
		// setting applies per connection, so it has to be turned on here; neither table created
		// below declares a foreign key.
		super.onConfigure(db);

		// Activamos el soporte de Foreing Key
		db.setForeignKeyConstraintsEnabled(true);
	}

	// Constructor (Propio de objetos Singleton)
	private EmsDatabaseHelper(Context context) {
		// A null CursorFactory gives the default cursors; version 1 is what a later
		// DATABASE_VERSION is compared against.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

    // Automatically gets called only if database did not exist.
    @Override
    public void onCreate(SQLiteDatabase db) {

    	// Column order and types follow SesionDB. The Java long fields tiempo and tabletId go into
    	// INTEGER columns, which hold 64-bit values.
    	String CREATE_SESIONES_TABLE = "CREATE TABLE " + TABLA_SESIONES +
				"( " +
				KEY_SESION_ID       + " INTEGER PRIMARY KEY, " +
				KEY_SESION_PRG      + " TEXT, " +
				KEY_SESION_MAC      + " TEXT, " +
				KEY_SESION_ENT      + " TEXT, " +
				KEY_SESION_CLI      + " TEXT, " +
				KEY_SESION_INI_ANY  + " INTEGER, " +
				KEY_SESION_INI_MES  + " INTEGER, " +
				KEY_SESION_INI_DIA  + " INTEGER, " +
				KEY_SESION_INI_HORA + " INTEGER, " +
				KEY_SESION_INI_MINS + " INTEGER, " +
				KEY_SESION_INI_SECS + " INTEGER, " +
				KEY_SESION_FIN_ANY  + " INTEGER, " +
				KEY_SESION_FIN_MES  + " INTEGER, " +
				KEY_SESION_FIN_DIA  + " INTEGER, " +
				KEY_SESION_FIN_HORA + " INTEGER, " +
				KEY_SESION_FIN_MINS + " INTEGER, " +
				KEY_SESION_FIN_SECS + " INTEGER, " +
				KEY_SESION_TIEMPO   + " INTEGER, " +
				KEY_SESION_TAB_KEY  + " TEXT, " +
				KEY_SESION_TAB_ID   + " INTEGER" +
				")";

		Utils.LogD("[DATABASE] String de creación de la tabla: " + CREATE_SESIONES_TABLE);

		// Plain CREATE TABLE, with no IF NOT EXISTS, so this would throw if the table were already
		// there. It is safe only because onCreate runs on an empty database or after onUpgrade has
		// dropped both tables.
		db.execSQL(CREATE_SESIONES_TABLE);

		String CREATE_EQUIPOS_TABLE = "CREATE TABLE " + TABLA_EQUIPOS +
				"( " +
				KEY_EQUIPO_ID       + " INTEGER PRIMARY KEY, " +
				KEY_EQUIPO_MAC      + " TEXT, " +
				KEY_EQUIPO_FECHA    + " TEXT, " +
				KEY_EQUIPO_INFO     + " TEXT"   +
				")";

		Utils.LogD("[DATABASE] String de creación de la tabla: " + CREATE_EQUIPOS_TABLE);

		db.execSQL(CREATE_EQUIPOS_TABLE);
    }


    // Called when the database version on disk differs from DATABASE_VERSION.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    	// En este caso sólo se borra si la versión es distinta
	    if (oldVersion != newVersion) {
		    // Both tables are dropped here, because the recreate that follows runs the full onCreate.
		    db.execSQL("DROP TABLE IF EXISTS " + TABLA_SESIONES);
		    db.execSQL("DROP TABLE IF EXISTS " + TABLA_EQUIPOS);
		    // Recreates both tables empty, so no rows survive an upgrade.
		    onCreate(db);
	    }
    }

    // Insertar una sesión
	public void addSesion(SesionDB sesionBBDD, Context ctx) {

		// Once the flag is set, the session is silently dropped and the caller gets no sign of it.
		if (elSwEsLibre) return;

		// The fixed string and ctx go to EmsSerial.compruebaL2. A true result sets the shared flag
		// and skips this insert, and through the flag every later insert too.
		if (EmsSerial.compruebaL2("turulo123", ctx)) {
			elSwEsLibre = true;
			return;
		}

		// Crea y/o abre la base de datos
		SQLiteDatabase db = getWritableDatabase();
		// The insert runs in a transaction. setTransactionSuccessful is reached only if
		// insertOrThrow returns, so on any exception endTransaction rolls the insert back.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(KEY_SESION_PRG,       sesionBBDD.programa);
			values.put(KEY_SESION_MAC,       sesionBBDD.mac);
			values.put(KEY_SESION_ENT,       sesionBBDD.entrenador);
			values.put(KEY_SESION_CLI,       sesionBBDD.cliente);
			values.put(KEY_SESION_INI_ANY,   sesionBBDD.iniAny);
			values.put(KEY_SESION_INI_MES,   sesionBBDD.iniMes);
			values.put(KEY_SESION_INI_DIA,   sesionBBDD.iniDia);
			values.put(KEY_SESION_INI_HORA,  sesionBBDD.iniHora);
			values.put(KEY_SESION_INI_MINS,  sesionBBDD.iniMins);
			values.put(KEY_SESION_INI_SECS,  sesionBBDD.iniSecs);
			values.put(KEY_SESION_FIN_ANY,   sesionBBDD.finAny);
			values.put(KEY_SESION_FIN_MES,   sesionBBDD.finMes);
			values.put(KEY_SESION_FIN_DIA,   sesionBBDD.finDia);
			values.put(KEY_SESION_FIN_HORA,  sesionBBDD.finHora);
			values.put(KEY_SESION_FIN_MINS,  sesionBBDD.finMins);
			values.put(KEY_SESION_FIN_SECS,  sesionBBDD.finSecs);
			values.put(KEY_SESION_TIEMPO,    sesionBBDD.tiempo);
			values.put(KEY_SESION_TAB_KEY,   sesionBBDD.tabletClave);
			values.put(KEY_SESION_TAB_ID,    sesionBBDD.tabletId);
			// insertOrThrow throws instead of returning -1 on failure, which sends control to the
			// catch. There the error is only logged, so the caller cannot tell that the row was
			// not stored.
			long id = db.insertOrThrow(TABLA_SESIONES, null, values);
			Utils.LogD("[DATABASE] Insertado registro - id: " + id);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.LogD("[DATABASE] Error intentando añadir un registro a la tabla SESIONES ");
		} finally {
			db.endTransaction();
			// Closes the connection this helper holds; the next getWritableDatabase or
			// getReadableDatabase call opens it again.
			db.close();
		}
	}

	// Recuperar todas las sesiones de la tabla SESIONES
	public List<SesionDB> getSesiones() {

		List<SesionDB> sesiones = new ArrayList<>();

		// No WHERE and no ORDER BY, so all rows come back in whatever order SQLite returns them.
		String SESIONES_SELECT_QUERY = String.format("SELECT * FROM %s", TABLA_SESIONES);

		SQLiteDatabase db = this.getReadableDatabase();
		// rawQuery runs before the try, so an exception from the query itself reaches the caller
		// instead of being logged.
		Cursor cursor = db.rawQuery(SESIONES_SELECT_QUERY, null);
		try {
			// moveToFirst returns false on an empty table, and the method then returns an empty
			// list, never null.
			if (cursor.moveToFirst()) {
				do {
					SesionDB newSesionDB = new SesionDB();
					// Column positions are looked up by name for every row, so the code does not
					// depend on the column order in CREATE TABLE.
					newSesionDB.id = cursor.getLong(cursor.getColumnIndex(KEY_SESION_ID));
					newSesionDB.programa = cursor.getString(cursor.getColumnIndex(KEY_SESION_PRG));
					newSesionDB.mac = cursor.getString(cursor.getColumnIndex(KEY_SESION_MAC));
					newSesionDB.entrenador = cursor.getString(cursor.getColumnIndex(KEY_SESION_ENT));
					newSesionDB.cliente = cursor.getString(cursor.getColumnIndex(KEY_SESION_CLI));
					newSesionDB.iniAny = cursor.getInt(cursor.getColumnIndex(KEY_SESION_INI_ANY));
					newSesionDB.iniMes = cursor.getInt(cursor.getColumnIndex(KEY_SESION_INI_MES));
					newSesionDB.iniDia = cursor.getInt(cursor.getColumnIndex(KEY_SESION_INI_DIA));
					newSesionDB.iniHora = cursor.getInt(cursor.getColumnIndex(KEY_SESION_INI_HORA));
					newSesionDB.iniMins = cursor.getInt(cursor.getColumnIndex(KEY_SESION_INI_MINS));
					newSesionDB.iniSecs = cursor.getInt(cursor.getColumnIndex(KEY_SESION_INI_SECS));
					newSesionDB.finAny = cursor.getInt(cursor.getColumnIndex(KEY_SESION_FIN_ANY));
					newSesionDB.finMes = cursor.getInt(cursor.getColumnIndex(KEY_SESION_FIN_MES));
					newSesionDB.finDia = cursor.getInt(cursor.getColumnIndex(KEY_SESION_FIN_DIA));
					newSesionDB.finHora = cursor.getInt(cursor.getColumnIndex(KEY_SESION_FIN_HORA));
					newSesionDB.finMins = cursor.getInt(cursor.getColumnIndex(KEY_SESION_FIN_MINS));
					newSesionDB.finSecs = cursor.getInt(cursor.getColumnIndex(KEY_SESION_FIN_SECS));
					// tiempo and tabletId are read with getLong, as the long fields they fill.
					newSesionDB.tiempo = cursor.getLong(cursor.getColumnIndex(KEY_SESION_TIEMPO));
					newSesionDB.tabletClave = cursor.getString(cursor.getColumnIndex(KEY_SESION_TAB_KEY));
					newSesionDB.tabletId = cursor.getLong(cursor.getColumnIndex(KEY_SESION_TAB_ID));

					sesiones.add(newSesionDB);
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			// Rows read before the failure stay in the list, so a failed read can return a partial
			// result.
			Utils.LogD("[DATABASE] Error leyendo las sesiones de la tabla SESIONES");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return sesiones;
	}


	/**
	 * Deletes the sesiones row whose id equals the argument. The id is passed as a bound argument,
	 * not put into the SQL text.
	 */
	public void deleteSesion(long id) {
		SQLiteDatabase db = getWritableDatabase();

		try {
			String where = "id=?";
			String[] args = {String.valueOf(id)};

			// Returns 0 when no row has this id and at most 1 otherwise, since id is the primary
			// key.
			int filas = db.delete(TABLA_SESIONES, where, args);

			Utils.LogD("filas eliminadas: " + filas);

		} catch (Exception e) {
			Utils.LogD("[DATABASE] Error intentado la sesiones: " + id);
		} finally {
			// Runs even after a caught exception, so the connection is closed on both paths, as in
			// addSesion.
			db.close();
		}

	}

	public long getNumRecsSesiones() {
		SQLiteDatabase db = getReadableDatabase();
		// queryNumEntries runs a COUNT(*) over the whole table and returns 0 when the table is
		// empty.
		long numRecs = DatabaseUtils.queryNumEntries(db, TABLA_SESIONES);
		return numRecs;
	}

}
