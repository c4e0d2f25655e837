/*
 * Holds one program's pulse width, frequency, contraction, relaxation and ramp values, plus
 * optional auto-mode arrays. The full constructor copies the auto arrays only when auto is true,
 * and the two-argument constructor builds a placeholder marked by falsoPrograma.
 */
package com.obberel.onshape.lib;

public class Programa {

    /**
     * Public form of isFijo; it returns null only if a null fijo was passed in.
     */
    public Boolean getFijo() {
        return fijo;
    }

    private int id;
    private String nombre;
    private int anchoPulso;
    private int frecuenciaPulso;
    private float contraccion;
    private float relajacion;
    private int rampa;
    private Boolean fijo;
    private Boolean auto;
    private byte[] autoValores;
    private boolean[] autoBloqueos;
    private byte[] autoMaster;
    private float[] autoTiempo;
    private boolean falsoPrograma;

    /**
     * The parameter order differs from the field order: autoValores, autoMaster, autoTiempo, then
     * autoBloqueos.
     */
    public Programa(int id, String nombre, int anchoPulso, int frecuenciaPulso, float contraccion, float relajacion,
                    int rampa, Boolean fijo, Boolean auto, byte[] autoValores, byte[] autoMaster, float[] autoTiempo, boolean[] autoBloqueos) {
        this.id = id;
        this.nombre = nombre;
        this.anchoPulso = anchoPulso;
        this.frecuenciaPulso = frecuenciaPulso;
        this.contraccion = contraccion;
        this.relajacion = relajacion;
        this.rampa = rampa;
        this.fijo = fijo;
        this.auto = auto;

        // auto is unboxed here, so it must not be null; when it is false, the four arrays stay
        // null.
        if (auto) {
            // Target sizes are fixed here: ten values and locks, and the lengths of
            // Cons.MASTER_AUTO and Cons.MINUTOS_AUTO. Each source array must be at least that
            // long.
            this.autoValores = new byte[10];
            this.autoBloqueos = new boolean[10];
            this.autoMaster = new byte[Cons.MASTER_AUTO.length];
            this.autoTiempo = new float[Cons.MINUTOS_AUTO.length];
            try {
                // A null or too-short source throws; the catch logs it and skips the remaining
                // copies, leaving those arrays filled with zeros.
                System.arraycopy(autoValores, 0, this.autoValores, 0, this.autoValores.length);
                System.arraycopy(autoBloqueos, 0, this.autoBloqueos, 0, this.autoBloqueos.length);
                System.arraycopy(autoMaster, 0, this.autoMaster, 0, this.autoMaster.length);
                System.arraycopy(autoTiempo, 0, this.autoTiempo, 0, this.autoTiempo.length);
            } catch (Exception e) {
                Utils.LogD("Programa - Error en constructor");
            }
        }
        this.falsoPrograma = false;
    }

    //programa ficticio con solo id y nombre, sin parametros de pulso
    public Programa(int id, String nombre) {
        this.id = id;
        this.nombre = nombre;
        // -1 marks every numeric parameter as unset; the auto arrays stay null.
        this.anchoPulso = -1;
        this.frecuenciaPulso = -1;
        this.contraccion = -1;
        this.relajacion = -1;
        this.rampa = -1;
        this.fijo = false;
        this.auto = false;
        this.falsoPrograma = true;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }


    public int getAnchoPulso() {
        return anchoPulso;
    }

    public void setAnchoPulso(int anchoPulso) {
        this.anchoPulso = anchoPulso;
    }

    public int getFrecuenciaPulso() {
        return frecuenciaPulso;
    }

    public void setFrecuenciaPulso(int frecuenciaPulso) {
        this.frecuenciaPulso = frecuenciaPulso;
    }

    public float getContraccion() {
        return contraccion;
    }

    public void setContraccion(float contraccion) {
        this.contraccion = contraccion;
    }

    public float getRelajacion() {
        return relajacion;
    }

    public void setRelajacion(float relajacion) {
        this.relajacion = relajacion;
    }

    public int getRampa() {
        return rampa;
    }

    public void setRampa(int rampa) {
        this.rampa = rampa;
    }

    Boolean isFijo() {
        return fijo;
    }

    public Boolean isAuto() {
        return auto;
    }

    /**
     * Returns the internal array rather than a copy, so changes made through it affect this
     * Programa; it is null for non-auto programs.
     */
    public byte[] getAutoValores() {
        return autoValores;
    }

    public byte[] getAutoMaster() {
        return autoMaster;
    }

    public float[] getAutoTiempo() {
        return autoTiempo;
    }

    public boolean[] getAutoBloqueos() {
        return autoBloqueos;
    }

    public boolean isFalsoPrograma() {
        return falsoPrograma;
    }

    @Override
    public String toString() {
        // The text form is the name alone.
        return nombre;
    }
}
