/*
 * Starts the app's launcher activity under Robolectric and prints its title and a text dump of its
 * content view. mostrar walks the view tree and prints one line per row. texto flattens one row
 * into bracketed texts.
 */
package es.zalretix.amaro.handroicphysics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android does and prints the main screen.
 * No test: surefire leaves it out; run it with mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	@SuppressWarnings("unchecked")
	public void arranca() throws Exception {
		Context contexto=RuntimeEnvironment.getApplication();
		Intent intent=contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
		// The cast is unchecked because Class.forName returns Class<?>.
		Class<Activity> clase=(Class<Activity>) Class.forName(intent.getComponent().getClassName());
		// setup drives the activity through creation, start and resume, so onResume has already
		// filled the fields before printing.
		Activity actividad=Robolectric.buildActivity(clase, intent).setup().get();
		System.out.println(actividad.getTitle());
		mostrar(actividad.findViewById(android.R.id.content));
	}

	// Una linea por fila de la pantalla
	void mostrar(View vista) {
		// && binds tighter than ||. So a horizontal LinearLayout or any non-group view becomes one
		// line, and every other group is descended into.
		if (vista instanceof LinearLayout && ((LinearLayout) vista).getOrientation()==LinearLayout.HORIZONTAL
				|| !(vista instanceof ViewGroup)) {
			String linea=texto(vista);
			// Rows holding no TextView give an empty string and print nothing.
			if (!linea.isEmpty()) System.out.println(linea);
			return;
		}
		ViewGroup grupo=(ViewGroup) vista;
		for (int i=0; i<grupo.getChildCount(); i++) mostrar(grupo.getChildAt(i));
	}

	String texto(View vista) {
		// EditText and Button extend TextView, so field contents and button captions are printed
		// too. Two texts A and B in a row give "[A] [B]".
		if (vista instanceof TextView) return "["+((TextView) vista).getText()+"]";
		String linea="";
		if (vista instanceof ViewGroup)
			for (int i=0; i<((ViewGroup) vista).getChildCount(); i++)
				linea+=texto(((ViewGroup) vista).getChildAt(i))+" ";
		// trim removes the trailing space left after the last child.
		return linea.trim();
	}
}
