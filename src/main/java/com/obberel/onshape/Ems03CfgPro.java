/*
 * Lets the user edit the five stimulation settings of a program (pulse width, pulse frequency,
 * contraction time, relaxation time and ramp) for the user and program numbers held in Ems00Main's
 * static state. After the language is applied and the layout inflated, each p03_ini method loads
 * the Programa, shows its value as text and places a SeekBar whose progress is an index, with
 * value = MIN + STEP × progress. Dragging a bar or pressing its minus or plus button changes only
 * the bar and its label. Nothing is stored until p03_onClickBtn_ok turns every bar back into a
 * value and saves through Programas. Both ways out reset the shared program number to -1 before
 * finishing.
 */
package com.obberel.onshape;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obberel.onshape.lib.Cons;
import com.obberel.onshape.lib.Idiomas;
import com.obberel.onshape.lib.Programa;
import com.obberel.onshape.lib.Programas;

public class Ems03CfgPro extends Ems__Base {
	
	/**
	 * The pulse-width widgets are fields because muestraAnchoPulso, run later from the switch
	 * listener, must enable, disable and reset them.
	 */
	TextView tvAnchoPulso;
	SeekBar seekPulso;
	ImageButton btnPulsoMas;
	ImageButton btnPulsoMenos;
	/**
	 * True when the program uses proportional pulse width, which is stored as the width value
	 * 1000. It is set from the loaded program, changed by the switch, and read by
	 * p03_onClickBtn_ok to choose which width to save.
	 */
	boolean isAnchoProp=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so any language change it makes is in place when the layout
		// is inflated.
		setIdioma();
		setContentView(R.layout.p03_cfg_pro);
		p03__CfgPro();
	}

	/**
	 * The same string names both the preferences file and the key. A stored "en", "es", "fr" or
	 * "it" maps to an Idiomas value, and a missing or unknown code falls back to Idiomas.EN.
	 */
	private void setIdioma(){
        //Leer preferencias
        SharedPreferences preferencias = getSharedPreferences(getString(R.string.preference_idioma),Context.MODE_PRIVATE);
        String idioma = preferencias.getString(getString(R.string.preference_idioma), null);
        if(idioma!=null){
        	if(idioma.equals("en")){ //Ingles
        		base__cambiaIdiomaLocal(Idiomas.EN);
        	} else if(idioma.equals("es")){ // Español
        		base__cambiaIdiomaLocal(Idiomas.SP);
        	} else if(idioma.equals("fr")){ // Francais
        		base__cambiaIdiomaLocal(Idiomas.FR);
        	} else if(idioma.equals("it")){ //Italiano
        		base__cambiaIdiomaLocal(Idiomas.IT);
        	} else { // Pardefecto usaremos el ingles
        		base__cambiaIdiomaLocal(Idiomas.EN);
        	}
        
        } else { // Por defecto usaremos el ingles
    		base__cambiaIdiomaLocal(Idiomas.EN);
        }
	}
	
	private void p03__CfgPro(){
		//Comprobar que el numero es programa personalizable
		if((Ems00Main.estado_app_num_prog>=4)&&(Ems00Main.estado_app_num_prog<=4)){
			p03_inicializaTitulo();
			p03_iniAnchoPulso();
			p03_iniFrecuenciaPulso();
			p03_iniContraccion();
			p03_iniRelajacion();
			p03_iniRampa();
			// Must come after p03_iniAnchoPulso, because it sets the switch from isAnchoProp,
			// which p03_iniAnchoPulso derives from the stored width.
			p03_iniPulsoProp();
		} else {
			//El numero no corresponde a programa personalizado
			String mensaje = "No puedo configurar el programa "+Ems00Main.estado_app_num_prog+"\n"+"Terminando aplicación";
			base__dlgAbandonar("ERROR DE APLICACION", mensaje);
		}
	}
	
	private void p03_inicializaTitulo(){
		TextView nombreProgramaCP = findViewById(R.id.p03_cfg_pro_titulo);
		String nombre;
		Programa programa;
			programa = Programas.getPrograma(this, Ems00Main.estado_app_num_usr, Ems00Main.estado_app_num_prog);
			nombre = programa.getNombre();
		nombreProgramaCP.setText(nombre);
	}
	
	/**
	 * Progress = (width - MIN_ANCHO_PULSO) / STEP_ANCHO_PULSO with integer division, so a width
	 * one step above the minimum gives index 1, and the listener maps an index back as MIN + index
	 * × STEP.
	 */
	private void p03_iniAnchoPulso(){
		tvAnchoPulso = findViewById(R.id.p03_cfg_pro_tv_pulso);
		Programa programa;
			programa = Programas.getPrograma(getBaseContext(), Ems00Main.estado_app_num_usr, Ems00Main.estado_app_num_prog);
		int intvalor = programa.getAnchoPulso();
		// 1000 marca el ancho de pulso proporcional
		isAnchoProp = intvalor==1000;
		String str;
		if(!isAnchoProp){
			str = String.valueOf(intvalor)+Cons.MICRO_SECONDS;
			tvAnchoPulso.setText(str);
		} else {
			str = getString(R.string.p03_ancho_pulso_proporcional);
			tvAnchoPulso.setText(str);
		}
		seekPulso = findViewById(R.id.p03_cfg_pro_seekBar_pulso);
		// In proportional mode the bar's max and progress stay as the layout sets them, since the
		// bar is disabled and p03_onClickBtn_ok ignores it while the mode holds.
		if(!isAnchoProp){
			// The width bar has a fixed 13 positions, 0 to 12, rather than a max computed from the
			// constants as the other bars have.
			seekPulso.setMax(12);
			seekPulso.setProgress((intvalor-Cons.MIN_ANCHO_PULSO)/Cons.STEP_ANCHO_PULSO);
		}
		seekPulso.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Rebuilds the width in microseconds for the label. This also runs when the plus
				// and minus buttons or muestraAnchoPulso move the bar with setProgress.
				int value = (Cons.MIN_ANCHO_PULSO+progress*Cons.STEP_ANCHO_PULSO);
				String strValor = value+Cons.MICRO_SECONDS;
				TextView tvPulso = findViewById(R.id.p03_cfg_pro_tv_pulso);
				tvPulso.setText(strValor);
			}
		});
		btnPulsoMas = findViewById(R.id.p03_cfg_pro_btn_pulso_mas);
		btnPulsoMenos = findViewById(R.id.p03_cfg_pro_btn_pulso_menos);
		// With the switch on, the buttons and the bar are disabled, so no fixed width can be
		// picked.
		btnPulsoMas.setEnabled(!isAnchoProp);
		btnPulsoMenos.setEnabled(!isAnchoProp);
		seekPulso.setEnabled(!isAnchoProp);
	}
	
	/**
	 * Called from the switch listener with its new state. Turning proportional mode off does not
	 * bring back the stored width: the label and the bar restart at MIN_ANCHO_PULSO, which is
	 * index 0.
	 */
	private void muestraAnchoPulso(boolean isChecked){
		isAnchoProp = isChecked;
		btnPulsoMas.setEnabled(!isAnchoProp);
		btnPulsoMenos.setEnabled(!isAnchoProp);
		seekPulso.setEnabled(!isAnchoProp);
		if(isChecked){
			String str = getString(R.string.p03_ancho_pulso_proporcional);
			tvAnchoPulso.setText(str);
			isAnchoProp = true;
		} else {
			int intvalor = Cons.MIN_ANCHO_PULSO;
			String str = String.valueOf(intvalor)+Cons.MICRO_SECONDS;
			tvAnchoPulso.setText(str);
			// Reapplies the 12-step maximum, because p03_iniAnchoPulso never sets it when the
			// program was loaded in proportional mode.
			seekPulso.setMax(12);
			seekPulso.setProgress((intvalor-Cons.MIN_ANCHO_PULSO)/Cons.STEP_ANCHO_PULSO);
			isAnchoProp = false;
		}
		
	}
	
	/**
	 * Max = (MAX - MIN) / STEP and progress = (value - MIN) / STEP, both with integer division.
	 * The listener shows MIN + STEP × progress in Hz.
	 */
	private void p03_iniFrecuenciaPulso(){
		TextView tvFrecuencia;
		final SeekBar seekFrecuencia;
		tvFrecuencia = findViewById(R.id.p03_cfg_pro_tv_frecuencia);
		Programa programa;
			programa = Programas.getPrograma(this, Ems00Main.estado_app_num_usr, Ems00Main.estado_app_num_prog);
		int intvalor = programa.getFrecuenciaPulso();
		String str = String.valueOf(intvalor)+" Hz";
		tvFrecuencia.setText(str);
		seekFrecuencia = findViewById(R.id.p03_cfg_pro_seekBar_frecuencia);
		seekFrecuencia.setMax((Cons.MAX_FRECUENCIA_PULSO-Cons.MIN_FRECUENCIA_PULSO)/Cons.STEP_FRECUENCIA_PULSO);
		seekFrecuencia.setProgress((intvalor-Cons.MIN_FRECUENCIA_PULSO)/Cons.STEP_FRECUENCIA_PULSO);
		seekFrecuencia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int value = (Cons.MIN_FRECUENCIA_PULSO+Cons.STEP_FRECUENCIA_PULSO*progress);
				String strValor = value+" Hz";
				TextView tvFrecuencia = findViewById(R.id.p03_cfg_pro_tv_frecuencia);
				tvFrecuencia.setText(strValor);
				
			}
		});
	}
	
	/**
	 * Contraction times are floats, so the max and progress quotients are rounded with Math.round
	 * rather than truncated: a quotient such as 7.9999995, left by float error, becomes 8, not 7.
	 */
	private void p03_iniContraccion(){
		TextView tvContraccion;
		final SeekBar seekContraccion;
		tvContraccion = findViewById(R.id.p03_cfg_pro_tv_contraccion);
		Programa programa;
			programa = Programas.getPrograma(this, Ems00Main.estado_app_num_usr, Ems00Main.estado_app_num_prog);
		float floatvalor = programa.getContraccion();
		String str = String.valueOf(floatvalor)+" s";
		tvContraccion.setText(str);
		seekContraccion = findViewById(R.id.p03_cfg_pro_seekBar_contraccion);
		float temp = (Cons.MAX_CONTRACCION-Cons.MIN_CONTRACCION)/Cons.STEP_CONTRACCION;
		int max = Math.round(temp);
		seekContraccion.setMax(max);
		temp = (floatvalor-Cons.MIN_CONTRACCION)/Cons.STEP_CONTRACCION;
		int progress = Math.round(temp);
		seekContraccion.setProgress(progress);
		seekContraccion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The label shows the float as Java prints it, followed by " s".
				float value = (Cons.MIN_CONTRACCION+Cons.STEP_CONTRACCION*progress);
				String strValor = value+" s";
				TextView tvContraccion = findViewById(R.id.p03_cfg_pro_tv_contraccion);
				tvContraccion.setText(strValor);
				
			}
		});
	}
	
	/**
	 * Works the same way as p03_iniContraccion, with the RELAJACION constants and the same
	 * rounding of float quotients.
	 */
	private void p03_iniRelajacion(){
		TextView tvRelajacion;
		final SeekBar seekRelajacion;
		tvRelajacion = findViewById(R.id.p03_cfg_pro_tv_relajacion);
		Programa programa;
			programa = Programas.getPrograma(this, Ems00Main.estado_app_num_usr, Ems00Main.estado_app_num_prog);
		float floatvalor = programa.getRelajacion();
		String str = String.valueOf(floatvalor)+" s";
		tvRelajacion.setText(str);
		seekRelajacion = findViewById(R.id.p03_cfg_pro_seekBar_relajacion);
		float temp = (Cons.MAX_RELAJACION-Cons.MIN_RELAJACION)/Cons.STEP_RELAJACION;
		int max = Math.round(temp);
		seekRelajacion.setMax(max);
		temp = (floatvalor-Cons.MIN_RELAJACION)/Cons.STEP_RELAJACION;
		int progress = Math.round(temp);
		seekRelajacion.setProgress(progress);
		seekRelajacion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				float value = (Cons.MIN_RELAJACION+Cons.STEP_RELAJACION*progress);
				String strValor = value+" s";
				TextView tvRelajacion = findViewById(R.id.p03_cfg_pro_tv_relajacion);
				tvRelajacion.setText(strValor);
				
			}
		});
	}
	
	/**
	 * The ramp is stored as an integer in tenths of a second and shown divided by 10, so a stored
	 * 15 reads "1.5 s". The bar works on the stored integer, with progress = (stored - MIN_RAMPA)
	 * / STEP_RAMPA.
	 */
	private void p03_iniRampa(){
		TextView tvRampa;
		final SeekBar seekRampa;
		tvRampa = findViewById(R.id.p03_cfg_pro_tv_rampa);
		Programa programa;
			programa = Programas.getPrograma(getBaseContext(), Ems00Main.estado_app_num_usr, Ems00Main.estado_app_num_prog);
		int intvalor = programa.getRampa();
		float floatvalor = intvalor/10f;
		String str = String.valueOf(floatvalor)+" s";
		tvRampa.setText(str);
		seekRampa = findViewById(R.id.p03_cfg_pro_seekBar_rampa);
		seekRampa.setMax((Cons.MAX_RAMPA-Cons.MIN_RAMPA)/Cons.STEP_RAMPA);
		seekRampa.setProgress((intvalor-Cons.MIN_RAMPA)/Cons.STEP_RAMPA);
		seekRampa.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int value = (Cons.MIN_RAMPA+Cons.STEP_RAMPA*progress);
				// Same tenths-to-seconds conversion as the initial label, so the text after a move
				// matches the text on load.
				float floatvalue = value/10f;
				String strValor = floatvalue+" s";
				TextView tvRampa = findViewById(R.id.p03_cfg_pro_tv_rampa);
				tvRampa.setText(strValor);
				
			}
		});
	}
	
	/**
	 * The switch is set before its listener is attached, so the first setChecked does not call
	 * muestraAnchoPulso and overwrite the loaded width with the minimum.
	 */
	public void p03_iniPulsoProp(){
		SwitchCompat switchProp;
		switchProp = findViewById(R.id.p03_cfg_pro_ancho_prop);
		switchProp.setChecked(isAnchoProp);
		switchProp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				muestraAnchoPulso(isChecked);
			}
		});
	}
	
	/**
	 * The minus handlers here and below move their bar down one index and stop at 0. The plus
	 * handlers move it up and stop at getMax(). The bar's listener then updates the label, and
	 * nothing is saved.
	 */
	public void p03_onClickBtn_anchoPulsoMenos(View V){
		SeekBar seekPulso = findViewById(R.id.p03_cfg_pro_seekBar_pulso);
		int progreso = seekPulso.getProgress();
		if(progreso==0)
			return;
		progreso--;
		seekPulso.setProgress(progreso);
	}
	
	public void p03_onClickBtn_anchoPulsoMas(View V){
		SeekBar seekPulso = findViewById(R.id.p03_cfg_pro_seekBar_pulso);
		int progreso = seekPulso.getProgress();
		if(progreso>=seekPulso.getMax())
			return;
		progreso++;
		seekPulso.setProgress(progreso);
	}
	
	public void p03_onClickBtn_frecuenciaPulsoMenos(View V){
		SeekBar seekFrecuencia = findViewById(R.id.p03_cfg_pro_seekBar_frecuencia);
		int progreso = seekFrecuencia.getProgress();
		if(progreso==0)
			return;
		progreso--;
		seekFrecuencia.setProgress(progreso);
	}
	
	public void p03_onClickBtn_frecuenciaPulsoMas(View V){
		SeekBar seekFrecuencia = findViewById(R.id.p03_cfg_pro_seekBar_frecuencia);
		int progreso = seekFrecuencia.getProgress();
		if(progreso>=seekFrecuencia.getMax())
			return;
		progreso++;
		seekFrecuencia.setProgress(progreso);
	}
	
	public void p03_onClickBtn_contracionMenos(View V){
		SeekBar seekContraccion = findViewById(R.id.p03_cfg_pro_seekBar_contraccion);
		int progreso = seekContraccion.getProgress();
		if(progreso==0)
			return;
		progreso--;
		seekContraccion.setProgress(progreso);
	}
	
	public void p03_onClickBtn_contraccionMas(View V){
		SeekBar seekContraccion = findViewById(R.id.p03_cfg_pro_seekBar_contraccion);
		int progreso = seekContraccion.getProgress();
		if(progreso>=seekContraccion.getMax())
			return;
		progreso++;
		seekContraccion.setProgress(progreso);
	}
	
	public void p03_onClickBtn_relajacionMenos(View V){
		SeekBar seekRelajacion = findViewById(R.id.p03_cfg_pro_seekBar_relajacion);
		int progreso = seekRelajacion.getProgress();
		if(progreso==0)
			return;
		progreso--;
		seekRelajacion.setProgress(progreso);
	}
	
	public void p03_onClickBtn_relajacionMas(View V){
		SeekBar seekRelajacion = findViewById(R.id.p03_cfg_pro_seekBar_relajacion);
		int progreso = seekRelajacion.getProgress();
		if(progreso>=seekRelajacion.getMax())
			return;
		progreso++;
		seekRelajacion.setProgress(progreso);
	}
	
	public void p03_onClickBtn_rampaMenos(View V){
		SeekBar seekRampa = findViewById(R.id.p03_cfg_pro_seekBar_rampa);
		int progreso = seekRampa.getProgress();
		if(progreso==0)
			return;
		progreso--;
		seekRampa.setProgress(progreso);
	}
	
	public void p03_onClickBtn_rampaMas(View V){
		SeekBar seekRampa = findViewById(R.id.p03_cfg_pro_seekBar_rampa);
		int progreso = seekRampa.getProgress();
		if(progreso>=seekRampa.getMax())
			return;
		progreso++;
		seekRampa.setProgress(progreso);
	}

	/**
	 * The positive button resets the shared program number and finishes without saving, so edits
	 * are dropped. The negative button has a null listener and only dismisses the dialog.
	 */
	public void p03_onClickBtn_volver(View V){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(R.string.p03_title);
		alertbox.setMessage(R.string.p05_cfg_eq_exit_save);
		alertbox.setPositiveButton(R.string.dlg_btnSalir, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				Ems00Main.estado_app_num_prog = -1;
				finish();
			}
		});
		alertbox.setNegativeButton(R.string.dlg_btnCancelar, null);
		alertbox.setIcon(android.R.drawable.ic_dialog_alert);
		alertbox.show();
	}
	
	/**
	 * Each value is rebuilt from its bar with the same MIN + STEP × progress formula the labels
	 * use, and written into a freshly loaded Programa before all five are saved.
	 */
	public void p03_onClickBtn_ok(View V){
		Programa programa;
			programa = Programas.getPrograma(this, Ems00Main.estado_app_num_usr, Ems00Main.estado_app_num_prog);
		int intvalor;
		// In proportional mode the width bar is ignored and the marker value 1000 is stored.
		if(!isAnchoProp){
			SeekBar seekAnchoPulso = findViewById(R.id.p03_cfg_pro_seekBar_pulso);
			int progress = seekAnchoPulso.getProgress();
			intvalor = Cons.MIN_ANCHO_PULSO+Cons.STEP_ANCHO_PULSO*progress;
		} else {
			intvalor = 1000;
		}
		programa.setAnchoPulso(intvalor);
		SeekBar seekFrecuenciaPulso = findViewById(R.id.p03_cfg_pro_seekBar_frecuencia);
		int progress = seekFrecuenciaPulso.getProgress();
		intvalor =Cons.MIN_FRECUENCIA_PULSO+progress*Cons.STEP_FRECUENCIA_PULSO;
		programa.setFrecuenciaPulso(intvalor);
		SeekBar seekContraccion = findViewById(R.id.p03_cfg_pro_seekBar_contraccion);
		float floatvalor = Cons.MIN_CONTRACCION+Cons.STEP_CONTRACCION*seekContraccion.getProgress();
		programa.setContraccion(floatvalor);
		SeekBar seekRelajacion = findViewById(R.id.p03_cfg_pro_seekBar_relajacion);
		floatvalor = Cons.MIN_RELAJACION+Cons.STEP_RELAJACION*seekRelajacion.getProgress();
		programa.setRelajacion(floatvalor);
		SeekBar seekRampa = findViewById(R.id.p03_cfg_pro_seekBar_rampa);
		intvalor =Cons.MIN_RAMPA+seekRampa.getProgress()*Cons.STEP_RAMPA;
		programa.setRampa(intvalor);
		// The values passed are read back through the programa getters just set, so the saved
		// values equal the bar positions.
		Programas.guardaPrograma(getBaseContext(), Ems00Main.estado_app_num_usr, Ems00Main.estado_app_num_prog, programa.getAnchoPulso(),
				programa.getFrecuenciaPulso(), programa.getContraccion(), programa.getRelajacion(), programa.getRampa());
		String mensaje = getString(R.string.toast_cfg_prog_guardado)+
				" ("+programa.getNombre()+")";
		base__showToast(mensaje,false);
		// Cleared as on the cancel path, so no program stays selected after this screen closes.
		Ems00Main.estado_app_num_prog = -1;
		finish();
	}

}
