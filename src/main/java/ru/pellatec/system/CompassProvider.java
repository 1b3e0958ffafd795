/*
 * Registers for magnetic-field and accelerometer events and keeps the latest vector from each. On
 * every event that yields a rotation matrix, it turns the azimuth into degrees, stores it in a
 * four-slot ring and passes the circular mean to ViewTransformation. listen and stop pair through
 * a static counter. pause records whether listening was on, so resume restarts only in that case.
 */
package ru.pellatec.system;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import ru.pellatec.view.impl.render.ViewTransformation;

/**
 * Calculates azimuth (in degrees, averaged over the last measurements) and forwards it to ViewTransformation,
 * that provides screen rotation along it.
 * 
 */
public class CompassProvider implements SensorEventListener {
	
	private final SensorManager sensorManager;
	private boolean listen;
	private boolean paused;
	private float[] gravMatrix = new float[3];
	private float[] magnMatrix = new float[3];
	private float[] rotationMatrix = new float[9];
	private float[] orientationMatrix = new float[3];

	private static final int AVERAGING_BASE = 4;
	private static final float AZIMUTH_COMPARISON_TRESHOLD = 1f;
	private float[] azimuthMeasures = new float[AVERAGING_BASE];
	private int measureIndex;

	/**
	 * Shared by all instances, so while one is registered, any other instance's listen call logs
	 * an error and registers nothing.
	 */
	private static int listenCount = 0;
	
	public CompassProvider(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
		listen = false;
		paused = false;
	}

	public synchronized void listen() {
		if (listen) return;
		if (listenCount > 0) {
			Log.e("4geo", "Leaked sensor listener", new IllegalStateException());
			return;
		}
		
		listenCount++;
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		listen = true;
		paused = false;
	}
	
	public synchronized void stop() {
		if (!listen) return;
		if (listenCount == 0) {
			Log.e("4geo", "Inconsitent stop call", new IllegalStateException());
			return;
		}
		
		listenCount--;
		sensorManager.unregisterListener(this);
		listen = false;
	}

	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			System.arraycopy(event.values, 0, magnMatrix, 0, 3);
			break;
		case Sensor.TYPE_ACCELEROMETER:
			System.arraycopy(event.values, 0, gravMatrix, 0, 3);
			break;
		default:
			return;
		}
		
		// Fails when either vector is too small, such as the all-zero start before that sensor's
		// first event, and then no azimuth is recorded.
		boolean getSuccess = SensorManager.getRotationMatrix(rotationMatrix, null, gravMatrix, magnMatrix);
		if (getSuccess) {
			SensorManager.getOrientation(rotationMatrix, orientationMatrix);
			// The index advances before the write, so the first sample lands in slot 1. The
			// average always takes 4 slots, counting slots not yet written as 0 degrees.
			measureIndex = (measureIndex+1) % AVERAGING_BASE;
			// Azimuth arrives in radians from -pi to pi; it is negated and turned into degrees, so
			// pi/2 becomes -90.
			azimuthMeasures[measureIndex] = -orientationMatrix[0] / (float) Math.PI * 180f;
			ViewTransformation.rotateAngle(average(), ViewTransformation.COMPASS_SOURCE);
		}
	}

	public void resume() {
		if (paused) {
			paused = false;
			listen();
		}
	}
	
	public void pause() {
		// Must be read before stop clears listen.
		paused = listen;
		stop();
	}

	/**
	 * The mean direction, so readings either side of 180 degrees average to about 180, not 0.
	 */
	private float average(){
	  double sin = 0, cos = 0;
		for(float a : azimuthMeasures){
			sin += Math.sin(Math.toRadians(a));
			cos += Math.cos(Math.toRadians(a));
		}
		// For slots 90, 90, 0 and 0 the sine and cosine sums are both 2, giving 45 degrees;
		// results lie from -180 to 180.
		return (float) Math.toDegrees(Math.atan2(sin, cos));
	}
	
}
