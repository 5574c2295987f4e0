package com.galsania.clientes;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int alpha_icon = 2130968576;
        public static int alpha_notification = 2130968577;
        public static int ic_like_add = 2130968599;
        public static int ic_like_saved = 2130968600;
        public static int ic_mode_ale = 2130968601;
        public static int ic_mode_dj = 2130968602;
        public static int ic_mode_ord = 2130968603;
        public static int ic_mode_r1 = 2130968604;
        public static int ic_mode_rep = 2130968605;
        public static int ic_notification = 2130968606;
        public static int music_dialog_background = 2130968607;
    }

    public static final class raw {
        private raw() {}

        public static int mascota_saludo = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 2131296284;
        public static int google_api_key = 2131296285;
        public static int google_app_id = 2131296286;
        public static int project_id = 2131296287;
    }

    public static final class style {
        private style() {}

        public static int AlphaApp = 2131361792;
        public static int AlphaDialog = 2131361793;
        public static int AlphaDialogButton = 2131361794;
        public static int AlphaDialogText = 2131361795;
        public static int AlphaDialogTitle = 2131361796;
    }
}
