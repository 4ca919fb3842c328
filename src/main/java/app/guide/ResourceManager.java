package app.guide;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Resolves the keyboard's resources through a skin package. Each resource of the app is looked up
 * by its entry name in the skin set with setPackageName, and the app's own resource is used where
 * the skin has none.
 */
public class ResourceManager {
    private final Context context;
    private final Resources ownResources;
    private String packageName;
    private Resources skinResources;

    public ResourceManager(Context context) {
        this.context = context;
        this.ownResources = context.getResources();
    }

    /** null, or a package that is not installed, leaves only the app's own resources. */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        skinResources = null;
        if (packageName == null) return;
        try {
            skinResources = context.getPackageManager().getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            this.packageName = null;
        }
    }

    // Id of the same-named resource in the skin package, or 0.
    private int skinId(String name, String type) {
        return skinResources == null ? 0 : skinResources.getIdentifier(name, type, packageName);
    }

    public Drawable getDrawable(int id) {
        return getDrawableOptional(id, false);
    }

    /**
     * The skin's drawable of the same name; when the skin has none, the app's own, or null when
     * optional.
     */
    public Drawable getDrawableOptional(int id, boolean optional) {
        if (id == 0) return null;
        int skinId = skinId(ownResources.getResourceEntryName(id), "drawable");
        if (skinId != 0) return skinResources.getDrawable(skinId, null);
        return optional ? null : ownResources.getDrawable(id, null);
    }

    /** The drawable named like id's entry plus suffix ("change" + "_background"), or null. */
    public Drawable getDrawableWithSuffix(int id, String suffix) {
        return getDrawableByName(ownResources.getResourceEntryName(id) + suffix);
    }

    /** The drawable of that name in the skin, else in the app, or null. */
    public Drawable getDrawableByName(String name) {
        int skinId = skinId(name, "drawable");
        if (skinId != 0) return skinResources.getDrawable(skinId, null);
        int ownId = ownResources.getIdentifier(name, "drawable", context.getPackageName());
        return ownId == 0 ? null : ownResources.getDrawable(ownId, null);
    }

    public String getString(int id) {
        int skinId = skinId(ownResources.getResourceEntryName(id), "string");
        return skinId != 0 ? skinResources.getString(skinId) : ownResources.getString(id);
    }

    public int getColor(int id) {
        int skinId = skinId(ownResources.getResourceEntryName(id), "color");
        return skinId != 0 ? skinResources.getColor(skinId, null) : ownResources.getColor(id, null);
    }
}
