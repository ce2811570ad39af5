/*
 * Schedules and cancels a daily alarm that starts AlarmService with the user id in the ID_USUARIO
 * extra. Both methods build a matching PendingIntent (same service, request code 0), so
 * cancelarAlarma removes what crearAlarma registered.
 */
package es.weldenex.recmemberme.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import es.weldenex.recmemberme.services.AlarmService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmUtils {

	/**
	 * The first trigger is today at 12:00 local time, keeping the current seconds; calling again
	 * replaces the earlier alarm, since it uses the same PendingIntent.
	 */
	public static void crearAlarma(int idUsuario, Context context) {
		Intent intent = new Intent(context, AlarmService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("ID_USUARIO", idUsuario);
		intent.putExtras(bundle);
		PendingIntent mAlarmSender = PendingIntent.getService(context, 0, intent, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.set(Calendar.MINUTE, 0);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm");
		Log.d("ALARMA", "El servicio saltará a las: " + sdf.format(calendar.getTime()));
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The interval is one day; a first time already past today's noon may fire right away.
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), AlarmManager.INTERVAL_DAY, mAlarmSender);
	}
	
	/**
	 * The -1 extra does not affect matching because intent equality ignores extras, so flags 0
	 * return the existing PendingIntent, which is removed from AlarmManager and then cancelled
	 * itself.
	 */
	public static void cancelarAlarma(Context context){
		Intent intent = new Intent(context, AlarmService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("ID_USUARIO", -1);
		intent.putExtras(bundle);
		PendingIntent mAlarmSender = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mAlarmSender);
		mAlarmSender.cancel();
	}

}
