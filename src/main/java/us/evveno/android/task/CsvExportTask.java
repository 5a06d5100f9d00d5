package us.evveno.android.task;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;

import us.evveno.android.graph.ExpressionList;
import us.evveno.android.graph.Table2DView;
import us.evveno.android.util.MainMenuHandler;
import us.evveno.android.util.ToastNotifier;

/**
 * Saves the 2D table as CSV: the given number of rows from the first row the table shows, at its
 * step, into table.csv in the app's external files folder, and tells where in a toast.
 */
public class CsvExportTask implements Runnable {
    private final Activity activity;
    private final ExpressionList functions;
    private final Table2DView table;
    private final long startIndex;
    private int rows;

    public CsvExportTask(Activity activity, ExpressionList functions, Table2DView table) {
        this.activity = activity;
        this.functions = functions;
        this.table = table;
        this.startIndex = table.getVisibleRange(0)[0];
    }

    public String getStart() {
        return table.formatLongValue(startIndex);
    }

    public String getStep() {
        return table.formatLongValue(1);
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    @Override
    public void run() {
        File file = new File(activity.getExternalFilesDir(null), "table.csv");
        MainMenuHandler.writeFile(file, table.exportCsv(functions, startIndex, rows));
        new ToastNotifier(activity, "Saved as " + file.getAbsolutePath(), Toast.LENGTH_LONG).post();
    }
}
