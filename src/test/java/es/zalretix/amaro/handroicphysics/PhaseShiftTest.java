/*
 * Tests PhaseShift under Robolectric. ajuste seeds the stored settings for one spin, starts the
 * activity with that spin and waits for its fit thread. The tests then check the loaded data, that
 * the fit ends, drawing, what gets saved on pause, how the phase is folded and how format
 * truncates.
 */
package es.zalretix.amaro.handroicphysics;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhaseShiftTest {

	/**
	 * Same store name as Principal, so the values seeded here are what the activity reads.
	 */
	SharedPreferences misDatos=RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", Context.MODE_PRIVATE);

	/**
	 * The keys are built from the spin: spin 1 writes lambda10, lambda11, R10 and R11. The seeded
	 * values match Principal's defaults.
	 */
	ActivityController<PhaseShift> ajuste(int spin, float Emax) throws Exception {
		misDatos.edit().putFloat("Emax", Emax).putFloat("tolerancia", 0.5f).putFloat("resolucion", 0.01f)
				.putFloat("lambda"+spin+"0", 0).putFloat("lambda"+spin+"1", 0)
				.putFloat("R"+spin+"0", 1).putFloat("R"+spin+"1", 2).commit();
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), PhaseShift.class);
		intent.putExtra(PhaseShift.spinExtra, spin);
		ActivityController<PhaseShift> controlador=Robolectric.buildActivity(PhaseShift.class, intent).setup();
		// join returns after 20 s even if the thread is still alive, so a slow fit would show up
		// as failed assertions rather than a hang.
		controlador.get().hilo.join(20000);
		return controlador;
	}

	@Test
	public void ajusteSpin1DesdeLaTabla() throws Exception {
		PhaseShift fase=ajuste(1, 350).get();
		// With Emax 350, all 15 tabulated points are kept.
		assertEquals(15, fase.nDatos);
		assertEquals(15, fase.nDatosExp);
		// 350 MeV: 2.647 ... 1.047 -> 1.847 +- 0.8; 1 MeV: spread 0.0125, below the floor 0.5
		assertEquals(1.847, fase.expdat[14], 1e-9);
		assertEquals(0.8, fase.expdatError[14], 1e-9);
		assertEquals(147.7445, fase.expdat[0], 1e-9);
		assertEquals(0.5, fase.expdatError[0], 0);
		assertEquals("MINIMO ENCONTRADO!", fase.texto3);
		// The start point is written in the seeded order lambda0, lambda1, R0, R1, and the fitted
		// xvar must lower chi-square below it.
		assertTrue(fase.chiCuadro(fase.xvar) < fase.chiCuadro(new double[] {0, 0, 1, 2}));
		// Layout gives the plot a size before draw. The test passes as long as drawing throws
		// nothing.
		fase.plot.layout(0, 0, 480, 800);
		fase.plot.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		// Lowering Emax and reading again cuts the data to 10 points.
		fase.Emax=100;
		fase.leerDatos();
		assertEquals(10, fase.nDatosExp);
	}

	@Test
	public void sinPuntosElAjusteTermina() throws Exception {
		// Emax below the first tabulated energy leaves no points, so chi-square is NaN
		PhaseShift fase=ajuste(1, 0).get();
		assertEquals(0, fase.nDatosExp);
		// The thread has ended, not merely timed out in join.
		assertFalse(fase.hilo.isAlive());
		assertEquals("MINIMO ENCONTRADO!", fase.texto3);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws text as a device does
	public void dibujaAntesDelAjuste() {
		// Plot is an inner class, so it needs a PhaseShift instance. One made with new and never
		// started draws with no fit data.
		PhaseShift.Plot plot=new PhaseShift().new Plot(RuntimeEnvironment.getApplication());
		plot.layout(0, 0, 480, 800);
		plot.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void alSalirGuardaSoloElSpinActual() throws Exception {
		// Spin 1 values seeded beforehand must survive a spin 0 run.
		misDatos.edit().putFloat("lambda10", -1.5f).putFloat("R11", 3).commit();
		ActivityController<PhaseShift> controlador=ajuste(0, 350);
		PhaseShift fase=controlador.get();
		// Pausing is what triggers the save.
		controlador.pause();
		// The stored value equals the truncated float from format, not the raw double.
		assertEquals(fase.format(fase.xvar[0], 6), misDatos.getFloat("lambda00", 99), 0);
		assertEquals(fase.format(fase.xvar[3], 6), misDatos.getFloat("R01", 99), 0);
		// R01 differs from the seeded 2, so the fit result was stored, not the input.
		assertNotEquals(2f, misDatos.getFloat("R01", 99), 0);
		assertEquals(-1.5f, misDatos.getFloat("lambda10", 99), 0);
		assertEquals(3f, misDatos.getFloat("R11", 99), 0);
		assertEquals("Datos guardados", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void desfasajePlegado() {
		PhaseShift fase=new PhaseShift();
		// Repulsive shells turn the raw phase below -90, negative radii push it past 180
		for (double[] parametros : new double[][] {{5., 5., 1., 2.}, {1., 1., -2., -4.}})
			for (double Elab : new double[] {100., 300.}) {
				fase.spin=2; // sin plegar
				double bruto=fase.desfasaje(Elab, parametros);
				fase.spin=0;
				double spin0=fase.desfasaje(Elab, parametros);
				fase.spin=1;
				double spin1=fase.desfasaje(Elab, parametros);
				// Each case must start outside both ranges, or the folding would go untested.
				assertTrue(bruto<-90 || bruto>180);
				assertTrue(spin0>-90 && spin0<=90);
				assertTrue(spin1>=0 && spin1<=180);
				// A zero remainder means the values differ by a multiple of 180. For example, raw
				// -120 folds to 60 for both spins.
				assertEquals(0, Math.IEEEremainder(bruto-spin0, 180), 1e-9);
				assertEquals(0, Math.IEEEremainder(bruto-spin1, 180), 1e-9);
			}
	}

	@Test
	public void formatTrunca() {
		PhaseShift fase=new PhaseShift();
		// Truncation, not rounding: 1.2345678 gives 1.2345 rather than 1.2346, while a short value
		// like 0.5 stays unchanged.
		assertEquals(1.2345f, fase.format(1.2345678, 6), 0);
		assertEquals(-0.1234f, fase.format(-0.123456, 6), 0);
		assertEquals(0.5f, fase.format(0.5, 6), 0);
	}
}
