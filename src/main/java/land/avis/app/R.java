package land.avis.app;

/** Resource ids of the app. */
public final class R {
    private R() {}
    public static final class drawable { public static int splash = 2131230834; public static int ic_launcher_background = 2131230818; public static int ic_launcher_foreground = 2131230819; private drawable() {} }
    public static final class mipmap  { public static int ic_launcher = 2131558400, ic_launcher_background = 2131558401, ic_launcher_foreground = 2131558402, ic_launcher_round = 2131558403; private mipmap() {} }
    public static final class layout  { public static int activity_main = 2131492892; private layout() {} }
    public static final class xml     { public static int config = 2131820544, file_paths = 2131820545; private xml() {} }
    public static final class color   { public static int ic_launcher_background = 2131099705; private color() {} }
    public static final class string  { public static int app_name = 2131623964, package_name = 2131623987, title_activity_main = 2131623990, custom_url_scheme = 2131623973; private string() {} }
    public static final class style   { public static int AppTheme = 2131689477, AppTheme_NoActionBar = 2131689478, AppTheme_NoActionBarLaunch = 2131689479; private style() {} }
}
