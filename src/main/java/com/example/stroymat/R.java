package com.example.stroymat;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int colorPrimary = 2131034160;
        public static int default_color_secondary_text = 2131034161;
        public static int green = 2131034208;
        public static int ic_launcher_background = 2131034211;
        public static int main = 2131034647;
        public static int orange = 2131034869;
        public static int white = 2131034892;
        public static int yellow = 2131034893;

        private color() {
        }
    }

    private R() {
    }

    public static final class drawable {
        public static int barcode_background = 2131165306;
        public static int ic_btn_back = 2131165321;
        public static int ic_btn_next = 2131165322;
        public static int ic_call = 2131165323;
        public static int ic_check_white = 2131165330;
        public static int ic_launcher_background = 2131165334;
        public static int ic_launcher_foreground = 2131165335;
        public static int ic_logout = 2131165336;
        public static int ic_map = 2131165340;
        public static int ic_promo = 2131165345;
        public static int ic_share = 2131165347;
        public static int ic_shop = 2131165348;
        public static int nav_header_background = 2131165408;
        public static int phone_input = 2131165423;

        private drawable() {
        }
    }

    public static final class font {
        public static int tilda_sans_black = 2131230720;
        public static int tilda_sans_bold = 2131230721;
        public static int tilda_sans_extrabold = 2131230722;
        public static int tilda_sans_light = 2131230723;
        public static int tilda_sans_medium = 2131230724;
        public static int tilda_sans_regular = 2131230725;
        public static int tilda_sans_semibold = 2131230726;

        private font() {
        }
    }

    public static final class id {
        public static int addOptions = 2131296327;
        public static int backButton = 2131296344;
        public static int barcodeCardView = 2131296345;
        public static int bonusFireTextView = 2131296352;
        public static int bonusTextView = 2131296353;
        public static int callCard = 2131296361;
        public static int callIcon = 2131296362;
        public static int cancelButton = 2131296364;
        public static int checkBox = 2131296375;
        public static int drawer_layout = 2131296430;
        public static int editTextName = 2131296437;
        public static int editTextNumber = 2131296438;
        public static int editTextSurname = 2131296439;
        public static int etDigit1 = 2131296449;
        public static int etDigit2 = 2131296450;
        public static int etDigit3 = 2131296451;
        public static int etDigit4 = 2131296452;
        public static int floatingActionButton = 2131296469;
        public static int greetingTextView = 2131296479;
        public static int imageViewBarcode = 2131296496;
        public static int linearLayout = 2131296515;
        public static int main = 2131296519;
        public static int mainToolbar = 2131296520;
        public static int mapCard = 2131296521;
        public static int mapIcon = 2131296522;
        public static int menu_group_info = 2131296548;
        public static int menu_group_logout = 2131296549;
        public static int menu_group_main = 2131296550;
        public static int nav_call = 2131296585;
        public static int nav_header_name = 2131296586;
        public static int nav_header_phone = 2131296587;
        public static int nav_home = 2131296588;
        public static int nav_logout = 2131296589;
        public static int nav_map = 2131296590;
        public static int nav_policy = 2131296591;
        public static int nav_promo = 2131296592;
        public static int nav_share = 2131296593;
        public static int nav_shop = 2131296594;
        public static int nav_terms = 2131296595;
        public static int navigationView = 2131296596;
        public static int otherOptionsGridLayout = 2131296632;
        public static int preloader_overlay = 2131296650;
        public static int progressBar = 2131296652;
        public static int promoCard = 2131296655;
        public static int promoIcon = 2131296656;
        public static int regButton = 2131296660;
        public static int register_container = 2131296661;
        public static int shopCard = 2131296695;
        public static int shopIcon = 2131296696;
        public static int swipeRefreshLayout = 2131296733;
        public static int textView = 2131296755;
        public static int textView2 = 2131296756;
        public static int textView3 = 2131296757;
        public static int textView4 = 2131296758;
        public static int textView5 = 2131296759;
        public static int textView6 = 2131296760;
        public static int textViewEnterName1 = 2131296761;
        public static int textViewEnterName2 = 2131296762;
        public static int tvTimer = 2131296791;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_register = 2131492893;
        public static int fragment_enter_code = 2131492910;
        public static int fragment_enter_name = 2131492911;
        public static int fragment_enter_phone_number = 2131492912;
        public static int nav_header = 2131492966;

        private layout() {
        }
    }

    public static final class menu {
        public static int drawer_menu = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int back = 2131820574;
        public static int bonus_null_text = 2131820575;
        public static int bonus_text = 2131820576;
        public static int cancel = 2131820590;
        public static int codeIncorrect = 2131820595;
        public static int code_1 = 2131820596;
        public static int code_2 = 2131820597;
        public static int code_3 = 2131820598;
        public static int code_4 = 2131820599;
        public static int enter_name_surname = 2131820600;
        public static int h1_enter_code = 2131820606;
        public static int hello_blank_fragment = 2131820607;
        public static int menu_nav_share = 2131820649;
        public static int name = 2131820712;
        public static int navigation_drawer_close = 2131820713;
        public static int navigation_drawer_open = 2131820714;
        public static int number = 2131820715;
        public static int policy = 2131820721;
        public static int reg_enter = 2131820722;
        public static int reg_text = 2131820723;
        public static int reg_text1 = 2131820724;
        public static int reg_text2 = 2131820725;
        public static int reg_text3 = 2131820726;
        public static int register_btn = 2131820727;
        public static int resendCode = 2131820728;
        public static int surname = 2131820736;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Stroymat = 2131886200;
        public static int ShapeAppearanceOverlay_MyApp_FloatingActionButton = 2131886484;
        public static int Theme_Stroymat = 2131886710;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;

        private xml() {
        }
    }
}
