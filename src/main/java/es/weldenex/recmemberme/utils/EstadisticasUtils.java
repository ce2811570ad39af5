package es.weldenex.recmemberme.utils;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Every event here goes through the shared EasyTracker instance for the given context.
 */
public class EstadisticasUtils {

	/**
	 * The purchase events share the category "COMPRA"; the action tells non-premium from premium
	 * flows and the label names the step.
	 */
	public static void enviarSeleccionPlantillaPago(Context context){
		EasyTracker easyTracker = EasyTracker.getInstance(context);

		easyTracker.send(MapBuilder
				.createEvent("COMPRA",     // Event category (required)
						"NO PREMIUM",  // Event action (required)
						"SELECCIONA PLANTILLA DE PAGO",   // Event label
						null)            // Event value
										.build()
		);
	}

	public static void enviarInicioCompra(Context context){
		EasyTracker easyTracker = EasyTracker.getInstance(context);

		easyTracker.send(MapBuilder
				.createEvent("COMPRA",     // Event category (required)
						"NO PREMIUM",  // Event action (required)
						"INICIA PROCESO DE COMPRA",   // Event label
						null)            // Event value
				.build()
				);
	}
	public static void enviarFinCompra(Context context){
		EasyTracker easyTracker = EasyTracker.getInstance(context);

		easyTracker.send(MapBuilder
				.createEvent("COMPRA",     // Event category (required)
						"NO PREMIUM",  // Event action (required)
						"FINALIZA PROCESO DE COMPRA",   // Event label
						null)            // Event value
				.build()
				);
	}

	public static void enviarInicioProcesoPremium(Context context){
		EasyTracker easyTracker = EasyTracker.getInstance(context);

		easyTracker.send(MapBuilder
				.createEvent("COMPRA",     // Event category (required)
						"PREMIUM",  // Event action (required)
						"INICIA PROCESO SUSCRIPCION",   // Event label
						null)            // Event value
				.build()
				);
	}

	public static void enviarFinalizaProcesoPremium(Context context){
		EasyTracker easyTracker = EasyTracker.getInstance(context);

		easyTracker.send(MapBuilder
				.createEvent("COMPRA",     // Event category (required)
						"PREMIUM",  // Event action (required)
						"FINALIZA PROCESO SUSCRIPCION",   // Event label
						null)            // Event value
				.build()
				);
	}
	
	/**
	 * The error code becomes the event action text, so each code is grouped as its own action;
	 * razon is sent as the label and may be null.
	 */
	public static void enviarErrorInternet(Context context, int codigoError, String razon){
		EasyTracker easyTracker = EasyTracker.getInstance(context);

		easyTracker.send(MapBuilder
				.createEvent("ERROR_INTERNET",     // Event category (required)
						String.valueOf(codigoError),  // Event action (required)
						razon,   // Event label
						null)            // Event value
				.build()
				);
	}


}
