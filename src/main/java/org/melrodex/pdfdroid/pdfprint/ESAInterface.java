/*
 * Builds explicit intents that pass a PDF file to a component in another app, named by a fixed
 * package and class. Each method returns null if the file does not exist. Otherwise it sets that
 * component, ACTION_VIEW, the new-task and reset-task flags, and a file URI typed application/pdf.
 * Only the four-argument openFilePrint adds extras, and the other overloads build the same bare
 * intent. The caller has to start the intent.
 */
package org.melrodex.pdfdroid.pdfprint;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ESAInterface {

    public final static String PRINT_ACTION = "com.sec.print.mobileprint.UI.RequestReceiverPDF";

    private final static String PACKAGE_NAME = "com.sec.print.mobileprint";

    public static Intent openFilePrint(String docFullPath, String  docName, String docIndexNo, boolean isWithPassCode) {
        File file = new File(docFullPath);
        if (!file.exists()) {
            return null;
        }
        Intent intent = new Intent();
        intent.setComponent(getComponentName());
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        String target = "";
        // module is always sent as an empty string; username carries the document name, userId its
        // index number and isLogin the passcode flag.
        intent.putExtra("module", target);
        intent.putExtra("username", docName);
        intent.putExtra("userId", docIndexNo);
        intent.putExtra("isLogin", isWithPassCode);
        return intent;
    }


    public static Intent openFilePrint(String docFullPath) {
        File file = new File(docFullPath);
        if (!file.exists()) {
            return null;
        }
        Intent intent = new Intent();
        intent.setComponent(getComponentName());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        return intent;
    }

    /**
     * Builds the same intent as openFilePrint(String); the name, index and passcode arguments are
     * not read.
     */
    public static Intent openApplication(String docFullPath, String  docName, String docIndexNo, boolean isWithPassCode) {
        File file = new File(docFullPath);
        if (!file.exists()) {
            return null;
        }
        Intent intent = new Intent();
        intent.setComponent(getComponentName());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");

        return intent;
    }

    public static Intent openApplication(String docFullPath) {
        File file = new File(docFullPath);
        if (!file.exists()) {
            return null;
        }
        Intent intent = new Intent();
        intent.setComponent(getComponentName());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        return intent;
    }

    private static ComponentName getComponentName(){
        // PRINT_ACTION is used here as the class name, so the intent targets that class directly
        // instead of being matched by action.
        ComponentName cn=new ComponentName(PACKAGE_NAME,
                PRINT_ACTION);
        return cn;
    }
}
