package net.cyraren.teenotifier.storage;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Clase que implementa las operaciones de almacenamiento basadas en ficheros
 */
public class FileStorage {
    /**
     * Lee toda la informacion de un fichero y la devuelve como una cadena de caracteres
     * @param context contexto de la aplicacion
     * @param fileName nombre del fichero
     * @return cadena de texto con el contenido del fichero
     * @throws java.io.IOException en caso de fallo de lectura
     */
    public static String readFile(Context context, String fileName) throws IOException {
        InputStream fis = null;
        StringBuilder content = new StringBuilder();
        BufferedReader reader = null;

        try {
            Log.d("TeeNotifier", "Leyendo del fichero " + fileName);

            // A missing file makes this throw FileNotFoundException, an IOException, which reaches
            // the caller after the finally block runs.
            fis = context.openFileInput(fileName);
            reader = new BufferedReader(new InputStreamReader(fis));

            String line;
            // readLine strips line terminators, and the lines are joined with nothing between
            // them, so multi-line text comes back as one line. JSON still parses because newlines
            // outside strings are only whitespace.
            while ((line = reader.readLine()) != null){
                content.append(line);
            }
        } finally {
            // Close failures are only logged, so they never replace an exception from the try
            // block and never fail a read that already finished. Closing the reader also closes
            // fis. The separate check covers a failure before the reader was built.
            try {
                if (reader != null) {
                    reader.close();
                }

                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.e("TeeNotifier", "Error al cerrar el inputstream", e);
            }
        }

        return content.toString();
    }

    /**
     * Almacena una cadena de caracteres en un fichero
     * @param context contexto de la aplicacion
     * @param fileName nombre del fichero a escribir
     * @param content cadena con la informacion a escribir en el fichero
     * @throws IOException en caso de error al escribir en el fichero
     */
    public static void writeFile(Context context, String fileName, String content) throws IOException {
        FileOutputStream fos = null;
        BufferedWriter writer = null;

        try {
            Log.d("TeeNotifier", "Guardando en fichero " + fileName);

            // MODE_PRIVATE replaces any existing content of the file instead of appending to it.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            writer.write(content);
            // Flushing inside the try lets write errors reach the caller. A failure while closing
            // afterwards is only logged, so the caller still sees success.
            writer.flush();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e("TeeNotifier", "Error al cerrar el output stream", e);
            }
        }
    }

    /**
     * Borra un determinado fichero
     * @param context contexto de la aplicacion
     * @param fileName nombre del fichero a borrar
     * @return true si el fichero ha sido borrado, false en caso contrario
     */
    public static boolean deleteFile(Context context, String fileName) {
        return context.deleteFile(fileName);
    }

    /**
     * Indica si existe un fichero con un determinado nombre
     * @param context contexto de la aplicacion
     * @param fileName nombre del fichero a comprobar
     * @return true si el fichero existe, false en caso contrario
     */
    public static boolean fileExists(Context context, String fileName) {
        boolean fileExists = false;
        // Names are matched exactly and case-sensitively against the app's private files
        // directory.
        String[] fileNames = context.fileList();

        for (String f : fileNames) {
            if (f.equals(fileName)) {
                fileExists = true;
                break;
            }
        }

        return fileExists;
    }
}
