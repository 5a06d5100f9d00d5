/*
 * Imports library constants, functions and named expressions from a file into the app's content
 * provider. importFromDescriptor reads the file through importEntries, then reports the entry
 * count in a toast and dismisses the dialog if one was set. importEntries parses either a JSON
 * document, chosen when the first line starts with "{", or a line-based text format of def and exp
 * entries with # descriptions. Each entry is stored through insertConstant, insertFunction or
 * insertExpression, which look up an existing row by name, and by subscript too for constants.
 * upsert then updates a matching row only when replaceExisting is set, skips it otherwise, and
 * inserts when no row matches. The resolver field is assigned in importEntries, so the insert
 * methods depend on it having run first.
 */
package us.evveno.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import us.evveno.android.task.ImportTaskBase;
import us.evveno.android.util.ToastNotifier;
import us.evveno.expr.Equality;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.parser.Parser;
import us.evveno.piecewise.MathService;
import us.evveno.graph.DisplayOptions;

public class LibraryImportTask extends ImportTaskBase {
    /**
     * When false, entries whose key already exists are skipped and not counted.
     */
    private boolean replaceExisting;
    /**
     * Assigned at the start of importEntries and used by every query and write below.
     */
    private ContentResolver resolver;
    private Dialog dialog;

    public LibraryImportTask(Activity activity, Uri fileUri) {
        super(activity, fileUri);
    }

    /**
     * Reads the optional arrays constants, functions and expressions in that order and returns how
     * many entries were inserted or replaced. A missing required field (name, expression, or type
     * for expressions) throws JSONException and ends the import, leaving entries already written
     * in place.
     */
    private int importJson(String json) throws JSONException {
        int imported = 0;
        JSONObject data = (JSONObject)new JSONTokener(json).nextValue();
        JSONArray children;
        if ((children = data.optJSONArray("constants")) != null) {
            for (int index = 0; index < children.length(); index++) {
                JSONObject constant = children.getJSONObject(index);
                String name = constant.getString("name");
                // An absent subscript is stored as empty, as the editor stores it; other absent
                // optional fields as null, and a missing status as 0.
                String subscript = constant.optString("subscript", "");
                String expression = constant.getString("expression");
                String description = constant.optString("description", null);
                String owner = constant.optString("owner", null);
                int status = constant.optInt("status", 0);
                if (insertConstant(name, subscript, expression, description, owner, status)) {
                    imported++;
                }
            }
        }
        if ((children = data.optJSONArray("functions")) != null) {
            for (int index = 0; index < children.length(); index++) {
                JSONObject function = children.getJSONObject(index);
                String name = function.getString("name");
                // Absent params are stored as null, not as an empty string.
                String parameters = function.optString("params", null);
                String expression = function.getString("expression");
                String description = function.optString("description", null);
                int status = function.optInt("status", 0);

                if (insertFunction(name, parameters, expression, description, status)) {
                    imported++;
                }
            }
        }
        if ((children = data.optJSONArray("expressions")) != null) {
            for (int index = 0; index < children.length(); index++) {
                JSONObject test = children.getJSONObject(index);
                String name = test.getString("name");
                String expression = test.getString("expression");
                String description = test.optString("description", null);
                String type = test.getString("type");
                if (insertExpression(name, description, expression, type)) {
                    imported++;
                }
            }
        }
        return imported;
    }

    /**
     * Block lines are joined with line breaks into the stored expression; the function gets no
     * description and status 0.
     */
    private boolean addFunctionBlock(String functionName, String parameters, List<String> block) {
        String expression = TextUtils.join("\n", block);
        return insertFunction(functionName, parameters, expression, null, 0);
    }

    /**
     * A missing description is stored as an empty string on this path, whereas the JSON path
     * stores null.
     */
    private boolean addExpressionBlock(String name, String description, List<String> block, String type) {
        String expression = TextUtils.join("\n", block);
        return insertExpression(name, description == null ? "" : description, expression, type);
    }

    private boolean addVariable(Variable variable, String description) {
        return insertConstant(variable.getName(), variable.getValue() == null ? "" : variable.getValue().format2(true), description, null, null, 0);
    }

    /**
     * The format is chosen from the first line alone: if it begins with "{", all lines are joined
     * and parsed as JSON; otherwise lines are handled one at a time as text entries.
     */
    public int importEntries(Context context, BufferedReader reader) throws IOException, JSONException {
        resolver = context.getContentResolver();
        int importCount = 0;
        String line = reader.readLine();
        if (line != null && line.startsWith("{")) {
            StringBuilder builder = new StringBuilder();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            return importJson(builder.toString());
        }

        String description = null;
        // Used only to parse single-line def entries.
        MathService mathService = new MathService(new DisplayOptions());
        while (line != null) {
            line = line.trim();
            // Blank lines and lines starting with ## are skipped and leave a pending description
            // untouched.
            if (line.length() > 0 && !line.startsWith("##")) {
                if (line.startsWith("#")) {
                    // A # line sets the description for the next def or exp entry; a later # line
                    // replaces it.
                    description = line.substring(1).trim();
                } else if (line.startsWith("def ") || line.startsWith("exp<")) {
                    boolean imported = false;
                    if (line.startsWith("def ")) {
                        String unparsed = line.substring(4).trim();
                        if (unparsed.endsWith("{")) {
                            // multi-line block
                            List<String> block = readBlock(reader);
                            // The block body has already been consumed here, so even when
                            // validation fails its lines are not read again as new entries.
                            int parenBegin = unparsed.indexOf('(');
                            if (parenBegin == -1) {
                                // constant block
                                unparsed = unparsed.substring(0, unparsed.length() - 1).trim();
                                if (NameValidator.isValidIdentifier(unparsed, 20, true)) {
                                    imported = addExpressionBlock(unparsed, description, block, "e");
                                }
                            } else {
                                String functionName = unparsed.substring(0, parenBegin).trim();
                                String parameters = "";
                                // Example: for "def f(x, y) {" the name is f, parenBegin is 1,
                                // parenEnd is 6 and the parameters are "x, y". Without a ")" after
                                // the "(", the parameter list stays empty.
                                int parenEnd = unparsed.indexOf(')');
                                if (parenEnd > parenBegin) {
                                    // have parameters
                                    parameters = unparsed.substring(parenBegin+1, parenEnd).trim();
                                }
                                if (NameValidator.isValidIdentifier(functionName, 10, false) &&
                                        ExpressionListValidator.isValidList(parameters)) {
                                    imported = addFunctionBlock(functionName, parameters, block);
                                }
                            }
                        } else {
                            // A single-line def is imported only when it evaluates to an Equality
                            // whose left side is a Variable.
                            Node value = mathService.parseWith(unparsed, new Parser());
                            if (value instanceof Equality) {
                                Expression right = ((Equality) value).getLeft();
                                if (right instanceof Variable) {
                                    // importing a constant
                                    imported = addVariable((Variable)right, unparsed.substring(unparsed.indexOf('=') + 1));
                                }
                            }
                        }
                    } else if (line.startsWith("exp<")) {
                        // Parses a line such as exp<t> "name". The type is the text between "exp<"
                        // and the first ">". The name is the span from the first quote after that
                        // to the last quote on the line, decoded as a JSON string so escapes
                        // apply. With no ">" or no quote, the tokener gets an empty or broken
                        // string, the exception is logged and name stays null.
                        int closeTag = line.indexOf('>', 4);
                        int openQuote = closeTag == -1 ? -1 : line.indexOf('"', closeTag);
                        String type = closeTag == -1 ? null : line.substring(4, closeTag);
                        String quotedString = openQuote == -1 ? "" : line.substring(openQuote, line.lastIndexOf('"') + 1);
                        JSONTokener tokener = new JSONTokener(quotedString);
                        String name = null;
                        try {
                            Object jsonName = tokener.nextValue();
                            if (jsonName instanceof String) {
                                name = (String)jsonName;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The block is read whether or not the name turns out to be valid.
                        List<String> block = readBlock(reader);
                        if (NameValidator.isValidIdentifier(name, 20, true)) {
                            imported = addExpressionBlock(name, description, block, type);
                        }
                    }
                    if (imported) {
                        importCount++;
                    }
                    // A description applies to one entry only and is cleared even when that entry
                    // was rejected.
                    description = null;
                }
            }
            line = reader.readLine();
        }
        return importCount;
    }

    /**
     * Collects trimmed lines up to the closing brace. A line containing '{' is kept whole and
     * never ends the block, because brace depth is not counted; the first other line containing
     * '}' ends it and keeps any text before the brace. Example: "a+1" then "b }" gives ["a+1",
     * "b"]. End of input also ends the block and returns what was read.
     */
    protected List<String> readBlock(BufferedReader reader) throws IOException {
        List<String> block = new ArrayList<String>();
        do {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();
            if (line.indexOf('{') != -1) {
                block.add(line);
            } else {
                int closeIndex = line.indexOf('}');
                if (closeIndex != -1) {
                    if (closeIndex > 0) {
                        block.add(line.substring(0, closeIndex).trim());
                    }
                    break;
                }
                block.add(line);
            }
        } while (true);

        return block;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void importFromDescriptor(FileDescriptor fd) {
        String message;

        try {
            FileReader fileReader = new FileReader(fd);
            try {
                BufferedReader reader = new BufferedReader(fileReader);
                final int entries = importEntries(activity, reader);
                message = "Imported " + entries + " entries";
            } finally {
                fileReader.close();
            }
        } catch (IOException e) {
            // On failure, entries written before the error stay stored; only the reported message
            // differs.
            message = "Failed " + e.getMessage();
            e.printStackTrace();
        } catch (JSONException e) {
            message = "Failed " + e.getMessage();
            e.printStackTrace();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        new ToastNotifier(activity, message, Toast.LENGTH_LONG).post();
    }

    public void setReplaceExisting(boolean replaceExisting) {
        this.replaceExisting = replaceExisting;
    }

    /**
     * Returns true when a row was updated or inserted. When rows match, only the first row's _id
     * is used, and the result is false if replacing is off or the update changed nothing. The
     * cursor is closed before returning.
     */
    protected boolean upsert(Cursor c, ContentValues values, Uri contentUri) {
        boolean result = true;

        if (c.moveToFirst()) {
            if (replaceExisting) {
                long id = c.getLong(c.getColumnIndex("_id"));
                result = resolver.update(ContentUris.withAppendedId(contentUri, id), values, null, null) > 0;
            } else {
                result = false;
            }
        } else {
            result = resolver.insert(contentUri, values) != null;
        }

        c.close();

        return result;
    }

    protected boolean insertExpression(String name, String description, String expression, String type) {
        String[] nameArg = new String[]{ name };
        // Expressions match on name alone, so an imported expression replaces an existing one with
        // that name whatever its type.
        Cursor c = resolver.query(LibraryContract.ExpressionsContract.getExpressionsUri(), new String[]{"_id"},
                "name = ?", nameArg, null);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("description", description);
        values.put("expression", expression);
        values.put("type", type);

        return upsert(c, values, LibraryContract.ExpressionsContract.getExpressionsUri());
    }

    protected boolean insertFunction(String name, String parameters, String expression, String description, int status) {
        String[] nameArg = new String[]{ name };
        Cursor c = resolver.query(LibraryContract.FunctionsContract.getFunctionsUri(), new String[]{"_id"},
                "name = ?", nameArg, null);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("params", parameters);
        values.put("expression", expression);
        values.put("description", description);
        values.put("status", status);

        return upsert(c, values, LibraryContract.FunctionsContract.getFunctionsUri());
    }

    protected boolean insertConstant(String name, String subscript, String expression, String description, String owner, int status) {
        // Constants match on name and subscript together, so the same name with a different
        // subscript is stored as a separate row.
        String[] nameArg = new String[]{ name, subscript };
        Cursor c = resolver.query(LibraryContract.ConstantsContract.getConstantsUri(), new String[]{"_id"},
                "name = ? and subscript = ?", nameArg, null);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("subscript", subscript);
        values.put("expression", expression);
        values.put("description", description);
        values.put("owner", owner);
        values.put("status", status);

        return upsert(c, values, LibraryContract.ConstantsContract.getConstantsUri());
    }
}
