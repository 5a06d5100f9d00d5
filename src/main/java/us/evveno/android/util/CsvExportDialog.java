/*
 * Builds the CSV export dialog. It shows the task's start and step values, and on OK it reads the
 * row count, stores it in the task and runs the task on a new background thread.
 */
package us.evveno.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import us.evveno.android.calc.base.R;
import us.evveno.android.task.CsvExportTask;

public class CsvExportDialog extends DialogHelper {

    public static AlertDialog createCsvDialog(Context context, final CsvExportTask source) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.save_table_as_csv_menu);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent because builder.setView attaches it to the
        // dialog.
        View exportView = inflater.inflate(R.layout.share_csv, null);

        builder.setView(exportView);

        TextView startView = (TextView) exportView.findViewById(R.id.startValue);
        TextView stepView = (TextView) exportView.findViewById(R.id.stepValue);

        startView.setText(source.getStart());
        stepView.setText(source.getStep());

        final TextView rowsView = (TextView) exportView.findViewById(R.id.rowsValue);

        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any parse failure, such as an empty field or text like "abc", falls back to 20
                // rows. Other integers, including zero and negative ones, pass through unchanged.
                String rows = rowsView.getText().toString();

                try {
                    source.setRows(Integer.parseInt(rows));
                } catch (Exception e) {
                    source.setRows(20);
                }

                // Each OK press starts a new thread on the same task object, and Cancel only
                // closes the dialog.
                new Thread(source).start();
            }
        });

        builder.setNegativeButton(R.string.cancel_button, null);

        return builder.create();
    }
}
