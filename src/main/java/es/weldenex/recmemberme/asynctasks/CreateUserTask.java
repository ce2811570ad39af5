package es.weldenex.recmemberme.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.WelcomeActivity;
import es.weldenex.recmemberme.application.RecmemberApplication;
import es.weldenex.recmemberme.daos.HttpDAO;
import es.weldenex.recmemberme.models.CreateUserResponseModel;
import es.weldenex.recmemberme.models.GetTimeResponseModel;
import es.weldenex.recmemberme.utils.RecmemberUtils;

/**
 * Clase AsyncTask que se encarga de hacer todo el proceso de alta de usuario en segundo plano
 */
public class CreateUserTask extends AsyncTask <String, Float, Integer> {
    /**
     * Result codes from doInBackground. ERROR_GET_TIME covers a failed time request and also a
     * time response that carries an error code or no time.
     */
    private static final int ERROR_NINGUNO = 0;
    private static final int ERROR = 1;
    private static final int ERROR_GET_TIME = 2;

    /**
     * Both responses are written in doInBackground and read in onPostExecute. AsyncTask makes them
     * visible across the two threads.
     */
    private GetTimeResponseModel getTimeResponseModel;
    private CreateUserResponseModel resultado;

    private ProgressDialog progressDialog;
    private Activity activity;

    private String user;
    private String email;
    private String password;
    private int userType;

    /**
     * Constructor de la clase
     */
    public CreateUserTask(Activity newActivity, String newUser, int newUserType, String newEmail, String newPassword) {
        // onPostExecute casts getApplication() to RecmemberApplication, so the activity must
        // belong to that application.
        this.activity = newActivity;
        this.user = newUser;
        this.userType = newUserType;
        this.email = newEmail;
        this.password = newPassword;
        this.getTimeResponseModel = null;
        this.resultado = null;
    }

    /**
     * Constructor de la clase vacio
     */
    private CreateUserTask() {}

    /**
     * Código a ejecutar antes de realizar la operación en background
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Mostrar un progressDialog para simula la espera del proceso
        progressDialog = ProgressDialog.show(activity, "", activity.getApplicationContext().getString(R.string.login_fill_verifyng));
    }

    /**
     * Proceso de alta de usuario en segundo plano contra el servidor
     */
    @Override
    protected Integer doInBackground(String... parametros) { // Siempre debe estar este parametro aunque no se use
        Integer error = ERROR_NINGUNO;
        // Obtener la hora del servidor para generar el token
        try {
            // The server time is fetched first because the createUser token is derived from it.
            // Any exception here returns before createUser is attempted.
            getTimeResponseModel = HttpDAO.getTime(activity);
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_GET_TIME;
        }

        // Si la respuesta es correcta hacemos la llamada contra el servidor
        if (getTimeResponseModel != null && getTimeResponseModel.getErrorCode() == null && getTimeResponseModel.getCurrentTime() != null) {
            // Hacer un request contra el servidor para que cree el usuario
            try {
                // The token comes from the string form of the server time.
                resultado = HttpDAO.createUser(RecmemberUtils.timestamp2token(getTimeResponseModel.getCurrentTime().toString()), user, userType, email, password, this.activity);
            } catch (Exception e) {
                e.printStackTrace();
                // When createUser throws, resultado stays null and the generic no-internet toast
                // is shown.
                error = ERROR;
            }
        } else {
            // Reached when the time response is null, carries an error code, or has no time.
            error = ERROR_GET_TIME;
        }

        // Proceso finalizado
        return error;
    }

    @Override
    protected void onPostExecute(Integer error) {
        super.onPostExecute(error);

        // Quitamos el progress dialog y lo destruimos
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Mostrar los mensajes correctos según lo que haya pasado
        if (error == ERROR_GET_TIME || error == ERROR) {
            // Mostrar un mensage que nos indique que el servidor no responde
            if (getTimeResponseModel != null && getTimeResponseModel.getErrorCode() != null)
                Toast.makeText(activity, "Error code: " + getTimeResponseModel.getErrorCode() + " Error: " + getTimeResponseModel.getErrorMessage(), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(activity, activity.getResources().getString(R.string.general_no_internet), Toast.LENGTH_LONG).show();
        } else if (error == ERROR_NINGUNO) {
            // Comprobar si se ha podido crear el usuario y decir si ha ido bien o mal
            if (resultado != null && resultado.getErrorCode() == null) {
                // Guardamos el usuario en prefs para no volver a logearse
                SharedPreferences settings = activity.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
                // Saved so later launches skip login. commit writes synchronously, before the next
                // activity starts.
                final SharedPreferences.Editor editor = settings.edit();
                editor.putString("USER", email);
                editor.putString("PASS", password);
                editor.putInt("USER_ID", resultado.getUserId());
                editor.putString("USER_NAME", user);
                editor.commit();

                // Ir a la actividad principal de enviar recmems o prueba
                Intent intent = new Intent(activity, WelcomeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("NOMBRE_USUARIO", user);
                intent.putExtras(bundle);
                // Unless the pending action is "ENVIAR", these flags clear the task, so
                // WelcomeActivity becomes its only activity and back does not return to sign-up.
                if(((RecmemberApplication) activity.getApplication()).getAccion() == null || !(((RecmemberApplication) activity.getApplication()).getAccion().equals("ENVIAR")))
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            } else if (resultado.getErrorCode() == 100) {
                // Error, el usuario ya existe
                Toast.makeText(activity, activity.getResources().getString(R.string.error_already_exits), Toast.LENGTH_LONG).show();
            } else {
                // Error code 100 has its own message above. Any other server code is shown raw
                // together with its message.
                Toast.makeText(activity, "Error code: " + resultado.getErrorCode() + " Error: " + resultado.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
