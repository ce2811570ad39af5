package es.weldenex.recmemberme.application;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;

import es.weldenex.recmemberme.activities.SplashActivity;

/**
 * Aplicación principal y la primera que se ejecuta de forma global con sus datos
 */
public class RecmemberApplication extends Application {

    /**
     * Held in memory only for the life of the process. CreateUserTask keeps the existing task
     * stack only when this equals "ENVIAR".
     */
    private String accion = null;

    /** Recuperar la accion ejecutada al entrar en la aplicacion */
    public String getAccion() {
        return accion;
    }

    /** Guardar la acción a ejecutar al entrar en la aplicacion */
    public void setAccion(String accion) {
        this.accion = accion;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Configuracion de los servicios PUSH de parse
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        PushService.setDefaultPushCallback(this, SplashActivity.class);
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }
}
