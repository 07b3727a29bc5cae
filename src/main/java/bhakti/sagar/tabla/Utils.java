package bhakti.sagar.tabla;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;

public class Utils {

    /**
     * The activity wrapped in the dialog theme that the app's alert dialogs are built on.
     */
    public static Context getDialogTheme(Activity activity) {
        return new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
    }
}
