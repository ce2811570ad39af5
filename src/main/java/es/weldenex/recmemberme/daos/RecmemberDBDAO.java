/*
 * Saves, edits, deletes and lists memory records in the local SQLite table MEMORIES. Each static
 * method opens the database through its own RecmemberSQLiteHelper, does one operation and closes
 * it, so the methods share no connection or state. Insert and update build a ContentValues row
 * from the same columns: IS_PHOTO comes from whether a video path was given, and DATE_SEND, LAT
 * and LON are set to zero. The listing method reads these columns back by position into
 * RecmemberModel objects. Inserts and updates show a Toast with the result, but an insert marked
 * as temporal does not.
 */
package es.weldenex.recmemberme.daos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.database.RecmemberSQLiteHelper;
import es.weldenex.recmemberme.models.RecmemberModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every method passes the same database name and helper version, so a change to either must be
 * made in all four places.
 */
public class RecmemberDBDAO {

    /**
     * Guarda un recmember en la bd local
     * @param photo recmember
     * @param video recmember
     * @param text recmember
     * @param recmember_user recmember
     * @param recmember_status recmember
     * @param recmember_title recmember
     * @param recmember_imagen_original recmember
     * @param recmember_visualization recmember
     * @param recmember_image_recortada recmember
     * @param recmember_path_template recmember
     * @param is_free recmember
     * @param id_template recmember
     * @param font_name recmember
     * @param acontext recmember
     * @return id de la memoria
     */
    public static long guardarRecmember(String photo, String video, String text,
                                        int recmember_user, int recmember_status,
                                        String recmember_title,
                                        String recmember_imagen_original,
                                        int recmember_visualization,
                                        String recmember_image_recortada,
                                        String recmember_path_template,
                                        boolean is_free,
                                        int id_template,
                                        String font_name,
                                        Context acontext,
                                        Integer temporal) {
        // Stays -1 when no database could be opened, so callers get the same value that
        // SQLiteDatabase.insert returns on failure.
        long resultado = -1;

        RecmemberSQLiteHelper db_recmember = new RecmemberSQLiteHelper(acontext,
                "DBRecmember", null, 18);
        SQLiteDatabase db = db_recmember.getWritableDatabase();

        if (db != null) {
            // A null or empty video marks the memory as a photo: video "" gives 1, and video
            // "clip.mp4" gives 0.
            Integer recmember_is_photo = (video == null || video.equals("") ? 1 : 0);
            // Creation time in milliseconds since the epoch, which obtenerDrafts later uses for
            // sorting.
            Long date_creation = new Date().getTime();
            Long date_send = new Long(0);
            Double lat = new Double(0.0);
            Double lng = new Double(0.0);

            ContentValues memory = new ContentValues();

            memory.put("STATUS", recmember_status);
            memory.put("IS_PHOTO", recmember_is_photo);
            memory.put("PATH_IMAGE", photo);
            // With no video, PATH_VIDEO is left out of the row and the insert does not set that
            // column.
            if (video != null && !video.equals("")) {
                memory.put("PATH_VIDEO", video);
            }
            memory.put("TITLE", recmember_title);
            memory.put("TEXT", text);
            memory.put("DATE_CREATION", date_creation);
            memory.put("DATE_SEND", date_send);
            memory.put("LAT", lat);
            memory.put("LON", lng);
            memory.put("USER_ID", recmember_user);
            // The boolean is stored as 1 or 0, and obtenerDrafts treats only 1 as free.
            if (is_free) {
                memory.put("IS_FREE", 1);
            } else {
                memory.put("IS_FREE", 0);
            }
            memory.put("ID_TEMPLATE", id_template);
            memory.put("PATH_IMAGE_ORIGINAL", recmember_imagen_original);

            memory.put("VISUALIZATION", recmember_visualization);
            memory.put("PATH_IMAGE_RECORTADA", recmember_image_recortada);

            memory.put("PATH_TEMPLATE", recmember_path_template);

            memory.put("FONT_NAME", font_name);
            // temporal may be null, and then the column is written as NULL.
            memory.put("TEMPORAL", temporal);


            // insert returns the new row id, which is passed back to the caller, or -1 on failure.
            resultado = db.insert("MEMORIES", null, memory);
            db.close();

            // The saved message is shown only for non-temporal memories, meaning temporal null or
            // 0. A temporal value of 1 saves without a Toast.
            if (temporal == null || temporal == 0) {
                Toast.makeText(acontext, acontext.getString(R.string.general_saved), Toast.LENGTH_LONG).show();
            }
        }

        return resultado;

    }


    /**
     * Modifica un recmember en la bd local
     * @param photo recmember
     * @param acontext recmember
     * @return true cuando todo fue ok
     */
    public static boolean modificarRecmember(String photo, String video, String text,
                                        int recmember_user, int recmember_status,
                                        String recmember_title,
                                        String recmember_imagen_original,
                                        int recmember_visualization,
                                        String recmember_image_recortada,
                                        String recmember_path_template,
                                        long id_memory,
                                        boolean is_free,
                                        int id_template,
                                        Context acontext,
                                        Integer temporal) {

        RecmemberSQLiteHelper db_recmember = new RecmemberSQLiteHelper(acontext,
                "DBRecmember", null, 18);
        SQLiteDatabase db = db_recmember.getWritableDatabase();

        if (db != null) {
            // IS_PHOTO follows the same rule as in guardarRecmember.
            Integer recmember_is_photo = (video == null || video.equals("") ? 1 : 0);
            // Each update writes DATE_CREATION again with the current time, so an edited memory
            // moves to the top of the DATE_CREATION DESC order in obtenerDrafts.
            Long date_creation = new Date().getTime();
            Long date_send = new Long(0);
            Double lat = new Double(0.0);
            Double lng = new Double(0.0);

            ContentValues memory = new ContentValues();

            memory.put("STATUS", recmember_status);
            memory.put("IS_PHOTO", recmember_is_photo);
            memory.put("PATH_IMAGE", photo);
            // When video is empty, PATH_VIDEO is not in the row, and the update leaves whatever
            // value is already stored.
            if (video != null && !video.equals("")) {
                memory.put("PATH_VIDEO", video);
            }
            memory.put("TITLE", recmember_title);
            memory.put("TEXT", text);
            memory.put("DATE_CREATION", date_creation);
            memory.put("DATE_SEND", date_send);
            memory.put("LAT", lat);
            memory.put("LON", lng);
            memory.put("USER_ID", recmember_user);
            if (is_free) {
                memory.put("IS_FREE", 1);
            } else {
                memory.put("IS_FREE", 0);
            }
            memory.put("ID_TEMPLATE", id_template);
            memory.put("PATH_IMAGE_ORIGINAL", recmember_imagen_original);

            memory.put("VISUALIZATION", recmember_visualization);
            memory.put("PATH_IMAGE_RECORTADA", recmember_image_recortada);

            memory.put("PATH_TEMPLATE", recmember_path_template);

            // FONT_NAME is not part of this row, so the font saved at insert time is kept.
            memory.put("TEMPORAL", temporal);

            List<String> whereParams = new ArrayList<String>();
            whereParams.add(Long.toString(id_memory));

            // The row is matched by ID_MEMORY through a bound parameter. update returns how many
            // rows it changed, which is 0 when no row has that id.
            int registros = db.update("MEMORIES", memory,  "ID_MEMORY = ?", whereParams.toArray(new String[whereParams.size()]));
            db.close();

            // Any count that is not negative is treated as success, including 0 for an id that
            // does not exist.
            if (registros >= 0) {
                Toast.makeText(acontext, acontext.getString(R.string.general_saved), Toast.LENGTH_LONG).show();
                return true;
            }
        }

        // Reached when the database could not be opened or the count was negative. The caller then
        // gets false along with the error Toast.
        Toast.makeText(acontext, acontext.getString(R.string.error_modifyng_recmember), Toast.LENGTH_LONG).show();
        return false;
    }


    /**
     * Elimina un recmber
     * @param id_recmember a eliminar
     * @param acontext de la query
     * @return siempre true
     */
    public static boolean eliminarRecmember(long id_recmember, Context acontext) {
        RecmemberSQLiteHelper db_recmember = new RecmemberSQLiteHelper(acontext,
                "DBRecmember", null, 18);
        SQLiteDatabase db = db_recmember.getWritableDatabase();

        if (db != null) {
            List<String> whereParams = new ArrayList<String>();

            whereParams.add(Long.toString(id_recmember));

            // Deletes by ID_MEMORY through a bound parameter. An id with no row deletes nothing
            // and raises no error.
            db.delete("MEMORIES", "ID_MEMORY=?", whereParams.toArray(new String[whereParams.size()]));

            db.close();
        }

        // Returns true whatever happened, even when the database could not be opened.
        return true;
    }


    /**
     * Obtiene un listado de recmembers
     * @param acontext contexto de la query
     * @return listado de recmembers, o null si no hay ninguno
     */
    public static List<RecmemberModel> obtenerDrafts(Integer userId, Context acontext, Integer id,  Integer temporal) throws Exception {

        // Stays null when no row matches, so callers must check for null rather than for an empty
        // list.
        List<RecmemberModel> recmembers = null;
        SQLiteDatabase db = null;

        List<String> wheres = new ArrayList<String>();

        try {
            // The always-true base condition lets each optional filter be added with a leading
            // AND.
            String where = " 1 = 1 ";

            // userId is unboxed here, so it must not be null. With 0, only rows with USER_ID 0 are
            // returned. Any other value returns rows with USER_ID 0 as well as that user's rows.
            if (userId == 0) {
                where += "     AND USER_ID = 0 ";
            } else {
                // The arguments in wheres are added in the same order as their ? placeholders are
                // added to where. For example, userId 7, id 3 and temporal 1 give the arguments
                // ["7", "3", "1"].
                wheres.add(String.valueOf(userId));
                where += "      AND USER_ID IN (0, ?)" ;
            }

            // A non-null id narrows the result to at most that one memory.
            if (id != null) {
                wheres.add(String.valueOf(id));
                where += "      AND ID_MEMORY = ? ";
            }

            // A null temporal applies no TEMPORAL filter at all, so temporal and non-temporal rows
            // both come back.
            if (temporal != null) {
                wheres.add(String.valueOf(temporal));
                where += "      AND TEMPORAL = ? ";
            }

            // The order of this list sets the cursor indexes read below: 0 is ID_MEMORY, 12 is
            // IS_FREE and 19 is TEMPORAL. Adding or moving a column means shifting every index
            // after it.
            List<String> to_query = new ArrayList<String>();
            to_query.add("ID_MEMORY");
            to_query.add("STATUS");
            to_query.add("IS_PHOTO");
            to_query.add("PATH_IMAGE");
            to_query.add("PATH_VIDEO");
            to_query.add("TITLE");
            to_query.add("TEXT");
            to_query.add("DATE_CREATION");
            to_query.add("DATE_SEND");
            to_query.add("LAT");
            to_query.add("LON");
            to_query.add("USER_ID");
            to_query.add("IS_FREE");
            to_query.add("ID_TEMPLATE");
            to_query.add("PATH_IMAGE_ORIGINAL");
            to_query.add("VISUALIZATION");
            to_query.add("PATH_IMAGE_RECORTADA");
            to_query.add("PATH_TEMPLATE");
            to_query.add("FONT_NAME");
            to_query.add("TEMPORAL");

            RecmemberSQLiteHelper db_recmember = new RecmemberSQLiteHelper(acontext, "DBRecmember", null, 18);
            db = db_recmember.getReadableDatabase();
            if (db != null) {
                // Rows with a higher TEMPORAL value come first, and within each value the newest
                // DATE_CREATION comes first.
                Cursor cRecmembers = db.query("MEMORIES", to_query.toArray(new String[to_query.size()]), where, wheres.toArray(new String[wheres.size()]),
						null, null, " TEMPORAL DESC, DATE_CREATION DESC ");

                // The first row is read here because moveToFirst already placed the cursor on it.
                // The loop below then reads the remaining rows with moveToNext.
                if (cRecmembers.moveToFirst()) {
                    recmembers = new ArrayList<RecmemberModel>();
                    RecmemberModel recmember = new RecmemberModel();
                    recmember.setRecmemberId(cRecmembers.getLong(0));
                    recmember.setRecmemberStatus(cRecmembers.getInt(1));
                    recmember.setRecmemberIsFoto(cRecmembers.getInt(2));
                    recmember.setRecmemberImage(cRecmembers.getString(3));
                    recmember.setRecmemberVideo(cRecmembers.getString(4));
                    recmember.setRecmemberTitle(cRecmembers.getString(5));
                    recmember.setRecmemberText(cRecmembers.getString(6));
                    recmember.setRecmemberCreationDate(cRecmembers.getLong(7));
                    recmember.setRecmemberSendDate(cRecmembers.getLong(8));
                    recmember.setRecmemberLocationLatitude(cRecmembers.getDouble(9));
                    recmember.setRecmemberLocationLongitude(cRecmembers.getDouble(10));
                    // IS_FREE is read from index 12, and any value other than 1 counts as not
                    // free.
                    if (cRecmembers.getInt(12) == 1) {
                        recmember.setFree(true);
                    } else {
                        recmember.setFree(false);
                    }
                    recmember.setIdTemplate(cRecmembers.getInt(13));
                    recmember.setRecmemberImageOriginal(cRecmembers.getString(14));
                    recmember.setVisualization(cRecmembers.getInt(15));
                    recmember.setPathImageRecortada(cRecmembers.getString(16));
                    recmember.setPathTemplate(cRecmembers.getString(17));
                    recmember.setFontName(cRecmembers.getString(18));
                    recmember.setTemporal(cRecmembers.getInt(19));
                    recmembers.add(recmember);
                    // This repeats the same column-to-setter mapping as the first row, so a change
                    // to the columns has to be made in both blocks.
                    while (cRecmembers.moveToNext()) {
                        recmember = new RecmemberModel();
                        recmember.setRecmemberId(cRecmembers.getLong(0));
                        recmember.setRecmemberStatus(cRecmembers.getInt(1));
                        recmember.setRecmemberIsFoto(cRecmembers.getInt(2));
                        recmember.setRecmemberImage(cRecmembers.getString(3));
                        recmember.setRecmemberVideo(cRecmembers.getString(4));
                        recmember.setRecmemberTitle(cRecmembers.getString(5));
                        recmember.setRecmemberText(cRecmembers.getString(6));
                        recmember.setRecmemberCreationDate(cRecmembers.getLong(7));
                        recmember.setRecmemberSendDate(cRecmembers.getLong(8));
                        recmember.setRecmemberLocationLatitude(cRecmembers.getDouble(9));
                        recmember.setRecmemberLocationLongitude(cRecmembers.getDouble(10));
                        if (cRecmembers.getInt(12) == 1) {
                            recmember.setFree(true);
                        } else {
                            recmember.setFree(false);
                        }
                        recmember.setIdTemplate(cRecmembers.getInt(13));
                        recmember.setRecmemberImageOriginal(cRecmembers.getString(14));
                        recmember.setVisualization(cRecmembers.getInt(15));
                        recmember.setPathImageRecortada(cRecmembers.getString(16));
                        recmember.setPathTemplate(cRecmembers.getString(17));
                        recmember.setFontName(cRecmembers.getString(18));
                        recmember.setTemporal(cRecmembers.getInt(19));
                        recmembers.add(recmember);
                    }
                }
                // The cursor is closed before the database, which is closed in the finally block.
                cRecmembers.close();
            }
        } catch (Exception e) {

            // The exception is rethrown to the caller unchanged, and the finally block still
            // closes the database.
            throw e;

        } finally {
            // The database is closed only if it was actually opened, since the failure may have
            // happened before getReadableDatabase or inside it.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return recmembers;
    }
}
