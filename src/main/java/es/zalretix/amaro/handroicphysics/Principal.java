/*
 * A settings form whose fields are each tied to a stored float in the "preferencias" preferences.
 * onResume refills every field from storage, and onClick writes every field back. The four arrays
 * are parallel: index i links one field id, its storage key, its error label and its default. Any
 * button click saves all the fields. The second and third buttons then open PhaseShift with spin 0
 * or 1.
 */
package es.zalretix.amaro.handroicphysics;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class Principal extends Activity implements View.OnClickListener {

	/**
	 * Opened in onCreate and read again in every onResume.
	 */
	SharedPreferences misDatos;
	// Cada campo se guarda bajo la clave de su mismo nombre, la que lee PhaseShift
	final String[] claves={"lambda00", "lambda01", "lambda10", "lambda11", "R00", "R01", "R10", "R11",
			"Emax", "tolerancia", "resolucion"};
	/**
	 * Must stay the same length as claves, etiquetas and porDefecto, because one loop index walks
	 * all four.
	 */
	final int[] campos={R.id.lambda00, R.id.lambda01, R.id.lambda10, R.id.lambda11, R.id.R00, R.id.R01,
			R.id.R10, R.id.R11, R.id.Emax, R.id.tolerancia, R.id.resolucion};
	/**
	 * Labels repeat in pairs because both spin sets use the same names, so an error names the
	 * quantity but not the spin.
	 */
	final int[] etiquetas={R.string.lambda0, R.string.lambda1, R.string.lambda0, R.string.lambda1,
			R.string.R0, R.string.R1, R.string.R0, R.string.R1, R.string.Emax, R.string.tolerancia,
			R.string.resolucion};
	/**
	 * Used when a key has never been stored; for example, R01 starts as 2.0.
	 */
	final float[] porDefecto={0f, 0f, 0f, 0f, 1f, 2f, 1f, 2f, 350f, 0.5f, 0.01f};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		misDatos = getSharedPreferences("preferencias", MODE_PRIVATE);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.button3).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading here rather than in onCreate means that returning from PhaseShift shows whatever
		// was stored meanwhile. A stored 2.5f shows as "2.5".
		for (int i=0; i<campos.length; i++)
			((EditText) findViewById(campos[i])).setText(""+misDatos.getFloat(claves[i], porDefecto[i]));
	}

	public void onClick(View boton) {
		// One editor batches all eleven values, so nothing is stored unless every field parses.
		SharedPreferences.Editor miEditor=misDatos.edit();
		for (int i=0; i<campos.length; i++) {
			String valor=((EditText) findViewById(campos[i])).getText().toString();
			try {
				miEditor.putFloat(claves[i], Float.parseFloat(valor));
			}
			catch(NumberFormatException e) {
				Toast.makeText(this, "Valor no valido: "+getString(etiquetas[i]),
						Toast.LENGTH_LONG).show();
				// Returning before commit drops the whole batch, including fields that parsed
				// before the bad one.
				return;
			}
		}
		miEditor.commit();
		// The first button only saves.
		if (boton.getId()==R.id.button1) return;
		Intent intent=new Intent(this, PhaseShift.class);
		// The second button gives spin 0, and any other button gives spin 1.
		intent.putExtra(PhaseShift.spinExtra, boton.getId()==R.id.button2 ? 0 : 1);
		startActivity(intent);
	}
}
