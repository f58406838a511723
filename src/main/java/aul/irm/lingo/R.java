package aul.irm.lingo;

public final class R {

    private R() {
    }

    public final static class color {

        public static int black = 2131099722;

        public static int purple_200 = 2131100500;

        public static int purple_500 = 2131100501;

        public static int purple_700 = 2131100502;

        public static int teal_200 = 2131100518;

        public static int teal_700 = 2131100519;

        public static int white = 2131100576;

        private color() {
        }
    }

    public final static class drawable {

        public static int ic_launcher_background = 2131231111;

        private drawable() {
        }
    }

    public final static class mipmap {

        public static int ic_launcher = 2131755008;

        public static int ic_launcher_foreground = 2131755009;

        public static int icon = 2131755010;

        public static int icon_round = 2131755011;

        private mipmap() {
        }
    }

    public final static class string {

        public static int aceptacion_partida = 2131951643;

        public static int api_key = 2131951704;

        public static int app_id = 2131951705;

        public static int app_name = 2131951706;

        public static int cuidado_caduca = 2131951776;

        public static int default_notification_channel_id = 2131951779;

        public static int default_web_client_id = 2131951780;

        public static int ding = 2131951782;

        public static int fallo_contrario = 2131951865;

        public static int firebase_database_url = 2131951867;

        public static int gcm_defaultSenderId = 2131951870;

        public static int google_api_key = 2131951872;

        public static int google_app_id = 2131951873;

        public static int google_crash_reporting_api_key = 2131951874;

        public static int google_storage_bucket = 2131951875;

        public static int invitacion_partida = 2131951878;

        public static int noti_partida_tiempo_real = 2131952009;

        public static int noti_unido_partida = 2131952010;

        public static int perdido_partida = 2131952027;

        public static int project_id = 2131952029;

        public static int rechazo_partida = 2131952033;

        public static int rendirse_partida = 2131952038;

        public static int resuelto_panel = 2131952039;

        public static int tono_notificacion = 2131952061;

        private string() {
        }
    }

    public final static class style {

        public static int Theme_AppTheme = 2132017777;

        public static int Theme_Lingo5 = 2132017786;

        private style() {
        }
    }

    public final static class xml {

        public static int backup_rules = 2132148225;

        public static int data_extraction_rules = 2132148226;

        public static int network_security_config = 2132148229;

        private xml() {
        }
    }
}
