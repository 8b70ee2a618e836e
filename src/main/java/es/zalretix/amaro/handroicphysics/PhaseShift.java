/*
 * Fits a four-parameter phase-shift model to tabulated neutron-proton phase shifts for the spin
 * passed in the intent, and plots data and fit while it searches. onCreate loads saved parameters
 * and limits from shared preferences, reads the raw data table, then starts a worker thread
 * running Plot.run. That thread calls minimiza with a halving step and asks for redraws. The
 * worker writes xvar, deltaDeg and the status strings, and onDraw reads them on the UI thread.
 * onPause stops the loop and writes the fitted values back to the preferences.
 */
package es.zalretix.amaro.handroicphysics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class PhaseShift extends Activity {

	public static final String spinExtra="spin";
	
	Plot plot;
	Thread hilo;
	int spin;
	SharedPreferences misDatos;
	String texto;
	String texto1="Minimo";
	String texto2="Paso";
	String texto3="CALCULANDO...";
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        // Defaults to 0 when the extra is absent; it picks the data file and which row of lambda
        // and Rdelta is fitted.
        spin=intent.getIntExtra(spinExtra, 0);
        // Must run before leerDatos, which uses Emax and tolerancia to select and weight the fit
        // points.
        leerPreferencias();
        leerDatos();
        plot=new Plot(this);
        setContentView(plot);
    	// The search runs off the UI thread; Plot is the Runnable.
    	hilo=new Thread(plot);    	
    	hilo.start();
        }
    
    int nDatos;
    final int ndeltas=2;
    final int nparametros=4;
    /**
     * Holds at most 400 rows; a longer file throws inside the try of leerDatos, so only the rows
     * read so far are kept.
     */
    double[] energy=new double[400];
    double[][] dat=new double[400][5];
    /**
     * Ascending lab energies at which the fit is compared; expdat, expdatError and deltaDeg share
     * this index.
     */
    double[] energyExp={1.,3.,5.,10.,20.,30.,40.,50.,70.,100.,150.,200.,250.,300.,350.};
    int nDatosExp;
    double[] expdat=new double[20];
    double[] expdatError=new double[20];
    double[] deltaDeg=new double[20];
    double Emax;
	
	void leerDatos() {
		int numeroFichero=R.raw.phase1s0; //spin=0 por defecto
		if (spin==1) numeroFichero=R.raw.phase3s1;
		InputStream input1 = getResources().openRawResource(numeroFichero);
		InputStreamReader stream1 = new InputStreamReader(input1);
		BufferedReader buffer = new BufferedReader(stream1, 8*1024);
//Inicializacion
		String linea;
		int iDato=0;
		int iLinea=0;
		try {
			while ((linea=buffer.readLine())!=null) {
				iLinea++;
				// Data begins after the four header lines.
				if(iLinea<=4 ) continue;//Hay un encabezamiento de 4 lineas
				StringTokenizer tokens = new StringTokenizer(linea);
//primer valor: energia
				energy[iDato]=Double.parseDouble(tokens.nextToken());
//Siguientes cinco: desfasajes
				for (int j=0; j<5; j++)
					dat[iDato][j]=Double.parseDouble(tokens.nextToken());
				iDato++;
				}
			input1.close();
			stream1.close();
			buffer.close();
		}
		catch(Exception e){texto="\n"+e;}
		
		nDatos=iDato;
		texto+="Datos: "+nDatos;
		
		nDatosExp=0;
		// Because energyExp ascends, the loop stops at the first energy above Emax; with Emax 0 no
		// point is selected.
		for(int i=0; i<energyExp.length && energyExp[i]<=Emax; i++) {  //experimental E
			for (int j=0; j<nDatos; j++) { //teorica E
				if(Math.abs(energyExp[i]-energy[j])<0.01) {
					double datMin=dat[j][0];
					double datMax=datMin;
					for(int k=1; k<5; k++) {
						double dato=dat[j][k];
						if(datMax< dato) datMax=dato;
						if(datMin> dato) datMin=dato;
					}
					// The five columns give a band: values 10, 12, 11, 14, 13 yield centre 12 and
					// half-width 2.
					expdat[i]=(datMax+datMin)/2.;
					expdatError[i]=(datMax-datMin)/2.;
					// tolerancia is the smallest error allowed, so each residual is divided by at
					// least this value.
					if(expdatError[i]<tolerancia) expdatError[i]=tolerancia;
					nDatosExp++;
				}
			}
		}
	}
	
	
	double[][] lambda=new double[2][2];
	double[][] Rdelta=new double[2][2];
	double tolerancia;
	double resolucion;
	
	void leerPreferencias() {
		misDatos = getSharedPreferences("preferencias", MODE_PRIVATE);
		lambda[0][0] = misDatos.getFloat("lambda00", 0);
		lambda[0][1] = misDatos.getFloat("lambda01", 0);
		lambda[1][0] = misDatos.getFloat("lambda10", 0);
		lambda[1][1] = misDatos.getFloat("lambda11", 0);
		Rdelta[0][0] = misDatos.getFloat("R00", 0);
		Rdelta[0][1] = misDatos.getFloat("R01", 0);
		Rdelta[1][0] = misDatos.getFloat("R10", 0);
		Rdelta[1][1] = misDatos.getFloat("R11", 0);
		Emax = misDatos.getFloat("Emax", 0);
		tolerancia = misDatos.getFloat("tolerancia", 0);
		resolucion =  misDatos.getFloat("resolucion", 0);
		
		// xvar holds the two strengths in slots 0 and 1 and the two radii in slots 2 and 3 for the
		// current spin.
		xvar[0]=lambda[spin][0]; //busca el minimo respecto de estas variables
		xvar[1]=lambda[spin][1];
		xvar[2]=Rdelta[spin][0];
		xvar[3]=Rdelta[spin][1];
	}
	
	boolean continuar=true;
	
	double[] xvar=new double[nparametros]; //para minimizar
	
	/**
	 * Coordinate search: steps ±paso along each axis, stores any improvement in xvar, and repeats
	 * from the best point until a full sweep gives no strict decrease; returns that chi-square
	 * with xvar at its point.
	 */
	double minimiza (double paso) {
		double[] xmas=new double[nparametros];
		double[] xmenos=new double[nparametros];
		double[] x=new double[nparametros];
		for (int i=0; i<nparametros; i++) x[i]=xvar[i]; //punto de partida
		double minimo = chiCuadro(x); //valor inicial
		double oldmin=minimo;
		boolean esMinimo=false;
		while(!esMinimo) { //bucle principal
			for(int i=0; i<nparametros; i++) {  //recorre las direcciones
				for (int j=0; j<nparametros; j++) {
					double kroneker=(i==j)?1.:0.;
					xmas[j]=x[j]+paso*kroneker;
					xmenos[j]=x[j]-paso*kroneker;
				}
				// Both branches keep slot 3 at or above slot 2 in the trial points.
				if(xmas[3]<xmas[2]) xmas[2]=xmas[3];
				if(xmenos[3]<xmenos[2]) xmenos[3]=xmenos[2];
				double valuemas=chiCuadro(xmas);
				if(valuemas<minimo) {
					minimo=valuemas;
					for(int j=0; j<nparametros; j++) xvar[j]=xmas[j];
				}
				double valuemenos=chiCuadro(xmenos);
				if(valuemenos<minimo) {
					minimo=valuemenos;
					for(int j=0; j<nparametros; j++) xvar[j]=xmenos[j];
				}
				texto1="Minimo="+minimo;
			}
			// A NaN chi-square also stops here, since the comparison is false.
			if(!(minimo<oldmin)) esMinimo=true; 
			else {
				oldmin=minimo;
				for(int i=0; i<nparametros; i++) x[i]=xvar[i];
			}
		}
		return minimo;
	}
	
	/**
	 * Mean of squared normalised residuals; with nDatosExp 0 it returns NaN. It also fills
	 * deltaDeg, which onDraw plots as the model points.
	 */
	double chiCuadro(double[] parametros) {	
		double valor=0.;
		for(int i=0; i<nDatosExp; i++) {
			double Elab=energyExp[i];
			deltaDeg[i]=desfasaje(Elab, parametros);
			double sumando=(deltaDeg[i]-expdat[i])/expdatError[i];
			valor+=sumando*sumando;
		}
		return valor/nDatosExp;
	}
	
	/**
	 * Halves Elab and takes k = sqrt(2·muc2·Erel)/hbarc in fm⁻¹: Elab 10 gives epsilon ≈ 0.1206
	 * and k ≈ 0.347. Each of the two layers sets tan(kr+δ') = 1/(cot(kr+δ)+λ/k), using radius
	 * parametros[i+2] and strength parametros[i], then returns degrees.
	 */
	double desfasaje (double Elab, double[] parametros) {
		double delta=0.;
		double Erel=Elab/2.;
		double muc2=469.5; //mu*c^2; en MeV
		double hbarc=197.32; //para pasar de MeV fm a 1
		double hbarc2=hbarc*hbarc;
		double twoMuH2=2*muc2/hbarc2;
		double epsilon=twoMuH2*Erel; //sin unidades
		double k=Math.sqrt(epsilon);
		for (int i=0; i<ndeltas; i++) {
			double kr=k*parametros[i+2];
			double alfak=parametros[i]/k;
			double ctan=1./Math.tan(kr+delta);
			double denominator=ctan+alfak;
			double unotan=1./denominator;			
			delta=Math.atan(unotan)-kr;
		}
		// Spin 0 results are folded into [−90°, 90°] by multiples of π.
		if(spin ==0) {
			if(delta<=-Math.PI/2) while(delta<-Math.PI/2) delta+=Math.PI;
			if(delta>Math.PI/2) while(delta>Math.PI/2) delta-=Math.PI;
		}
		// Spin 1 results are folded into [0°, 180°].
		if(spin==1) {
			if(delta<0) while(delta<0) delta+=Math.PI;
			if(delta>Math.PI) while(delta>Math.PI) delta-=Math.PI;
		}
		
		return 180*delta/Math.PI;
	}
    

    /**
     * Draws the curve, fit points and parameters, and as a Runnable drives the search.
     */
    class Plot extends View implements Runnable{
		
		int width, height;
		int topMargin=30;
		int margin=30;
		Paint paint, paint1, paint2, paintRun;
		int x0, y0, x1,  y1, x, y;
		Path path1;
		double e0=0., e1=350.; //para la energia
		double d0=-20., d1=180.; //para el desfasaje
		
		
		public Plot(Context context){
			super(context);
			paint=new Paint();
			paint.setColor(Color.BLACK);
			paint.setTextSize(16);

			paintRun=new Paint();
			paintRun.setColor(Color.RED);
			paintRun.setTextSize(20);

			paint1=new Paint();
			paint1.setColor(Color.BLACK);
			paint1.setStyle(Paint.Style.STROKE);
			paint1.setStrokeWidth(1);
			
			paint2=new Paint();
			paint2.setColor(Color.RED);
			paint2.setStyle(Paint.Style.STROKE);
			paint2.setStrokeWidth(3);
			
			path1=new Path();
		}
		
		
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			width=w;
			height=h;
			x0=margin;
			x1=width-margin;
			y0=height/2;
			y1=topMargin;
		}



		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			texto="Desfasaje Neutron-Proton. SPIN="+spin;
			canvas.drawText(texto, 20, 20, paint);
			canvas.drawRect(x0,y0, x1, y1, paint1);
			canvas.drawText(texto1, width/2-30, topMargin+20, paint);
			canvas.drawText(texto2, width/2-30, topMargin+40, paint);
			canvas.drawText(texto3, width/2-30, topMargin+65, paintRun);

			// The red curve uses only the first phase-shift column.
			x=coX(energy[0]);
			y=coY(dat[0][0]);
			path1.moveTo(x, y);
			for (int ie=1; ie<nDatos; ie++) {
				x=coX(energy[ie]);
				y=coY(dat[ie][0]);
				path1.lineTo(x, y);
			}
			canvas.drawPath(path1, paint2);
			// Black dots with bars are the fit targets; red circles are model values from the
			// latest chiCuadro call.
			for(int i=0; i<nDatosExp; i++) {
				x=coX(energyExp[i]);
				y=coY(expdat[i]);
				int y1=coY(expdat[i]-expdatError[i]);
				int y2=coY(expdat[i]+expdatError[i]);
				canvas.drawCircle(x, y, 5, paint);
				canvas.drawLine(x, y1, x, y2, paint);
				y=coY(deltaDeg[i]);
				canvas.drawCircle(x, y, 5, paint2);
			}
			for(int i=0; i<7; i++) {
				canvas.drawLine(coX(i*50), coY(d0), coX(i*50), coY(d0+5.), paint1);
				canvas.drawText(""+i*50, coX(i*50), coY(d0)+20, paint);
			}
			for(int i=0; i<18; i++) {
				canvas.drawLine(coX(0.), coY(i*10), coX(5.), coY(i*10), paint1);
				canvas.drawText(""+i*10, 0, coY(i*10), paint);
			}
			canvas.drawLine(coX(0.), coY(0.), coX(350.), coY(0.), paint1);
			texto="R"+spin+"0 ="+xvar[2];
			canvas.drawText(texto, 20, y0+40, paint);
			texto="La"+spin+"0 ="+xvar[0];
			canvas.drawText(texto, 20, y0+60, paint);
			texto="R"+spin+"1 ="+xvar[3];
			canvas.drawText(texto, 20, y0+80, paint);
			texto="La"+spin+"1 ="+xvar[1];
			canvas.drawText(texto, 20, y0+100, paint);
			canvas.drawText("Emax="+Emax, 20, y0+120, paint);
			
			int ii=2;	
			texto="ndatosExp="+nDatosExp;
			canvas.drawText(texto, width/2+10, y0+ii*20, paint);
			for(int i=0; i<nDatosExp; i++) {
				ii++;
				texto="/"+energyExp[i]+"/"+expdat[i]+"/"+expdatError[i];
				canvas.drawText(texto, width/2+10, y0+ii*20, paint);
			}
		}
		
		/**
		 * Linear map of 0–350 onto x0–x1; with x0 30 and x1 970, e 175 gives 500.
		 */
		int coX(double e) {
			double xdouble=x0+(x1-x0)*(e-e0)/(e1-e0);
			return (int) xdouble;
		}
		
		/**
		 * d0 maps to y0 and d1 to y1, so larger shifts sit higher: y0 400, y1 30 and d 80 give
		 * 215.
		 */
		int coY(double d) {
			double ddouble=y0+(y1-y0)*(d-d0)/(d1-d0);
			return (int) ddouble;
		}

		/**
		 * Step starts at 0.5 and halves after each search; with resolucion 0.01 it searches at
		 * 0.5, 0.25, 0.125, 0.0625 and 0.03125 before stopping. With resolucion 0 it runs until
		 * onPause clears continuar.
		 */
		@Override
		public void run() {
			double paso=0.5;
			int dt=200;
			while(continuar) {
				texto2="Paso="+paso;
				minimiza(paso);
				paso=paso/2.;
				postInvalidate();
				try{
					Thread.sleep(dt);
				}
				catch(InterruptedException e){
					
				}
				if (paso/2.<resolucion) continuar=false;
					
			}
		
			texto3="MINIMO ENCONTRADO!";
			postInvalidate();
		}
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag first lets the worker leave its loop, and the interrupt cuts short its
		// sleep.
		continuar=false;
		if(hilo.isAlive()) hilo.interrupt();
		SharedPreferences.Editor miEditor=misDatos.edit();
		// Only the current spin's row takes the fit; the other row is saved as it was loaded.
		lambda[spin][0]=xvar[0];
		lambda[spin][1]=xvar[1];
		Rdelta[spin][0]=xvar[2];
		Rdelta[spin][1]=xvar[3];
		miEditor.putFloat("lambda00", format(lambda[0][0],6));
		miEditor.putFloat("lambda01", format(lambda[0][1],6));
		miEditor.putFloat("lambda10", format(lambda[1][0],6));
		miEditor.putFloat("lambda11", format(lambda[1][1],6));
		miEditor.putFloat("R00", format(Rdelta[0][0],6));
		miEditor.putFloat("R01", format(Rdelta[0][1],6));
		miEditor.putFloat("R10", format(Rdelta[1][0],6));
		miEditor.putFloat("R11", format(Rdelta[1][1],6));
		miEditor.commit();
		Toast.makeText(this, "Datos guardados",
				Toast.LENGTH_LONG).show();
	}
	
    /**
     * Cuts the decimal string to cifras characters, counting the point, plus one for a minus sign:
     * 1.23456789 becomes 1.2345 and −0.5123456 becomes −0.5123.
     */
    float format(double x, int cifras) {
    	String cadena=""+x;
    	float y;
    	if (cadena.length()<=cifras) y=Float.parseFloat(cadena);
    	else {
    	int numChar=cifras;
    	if (x<0) numChar++;
    	y=Float.parseFloat(cadena.substring(0, numChar));
    	}
    	return y;
    }
}
