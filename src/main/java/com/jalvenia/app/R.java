package com.jalvenia.app;

public final class R {

    public static final class color {
        public static int mk_bordeaux = 2131100354;
        public static int mk_bordeaux_dark = 2131100355;
        public static int mk_border = 2131100356;
        public static int mk_card = 2131100357;
        public static int mk_cream = 2131100358;
        public static int mk_error = 2131100359;
        public static int mk_gold = 2131100360;
        public static int mk_gold_light = 2131100361;
        public static int mk_green = 2131100362;
        public static int mk_text = 2131100363;
        public static int mk_text_2 = 2131100364;
        public static int mk_title = 2131100365;
        public static int nav_item = 2131100421;

        private color() {}
    }

    public static final class drawable {
        public static int avatar_bg = 2131230839;
        public static int badge_bg = 2131230842;
        public static int bubble_me = 2131230851;
        public static int bubble_them = 2131230852;
        public static int chip_bg = 2131230853;
        public static int count_bg = 2131230873;
        public static int ic_back = 2131230884;
        public static int ic_bell = 2131230885;
        public static int ic_chat = 2131230892;
        public static int ic_flag = 2131230895;
        public static int ic_globe = 2131230896;
        public static int ic_heart = 2131230897;
        public static int ic_heart_outline = 2131230898;
        public static int ic_home = 2131230899;
        public static int ic_mic = 2131230904;
        public static int ic_more = 2131230905;
        public static int ic_notif = 2131230910;
        public static int ic_open = 2131230911;
        public static int ic_people = 2131230912;
        public static int ic_person = 2131230913;
        public static int ic_photo = 2131230914;
        public static int ic_quote = 2131230915;
        public static int ic_search = 2131230916;
        public static int ic_send = 2131230918;
        public static int ic_share = 2131230919;
        public static int ic_sort = 2131230920;
        public static int ic_star = 2131230921;
        public static int ic_tune = 2131230922;
        public static int input_bg = 2131230924;
        public static int menu_item_bg = 2131230946;
        public static int photo_scrim = 2131230998;
        public static int round_white = 2131230999;
        public static int send_bg = 2131231000;
        public static int splash = 2131231001;
        public static int story_ring = 2131231002;
        public static int story_ring_seen = 2131231003;

        private drawable() {}
    }

    public static final class id {
        public static int bottom_nav = 2131296350;
        public static int list = 2131296520;
        public static int avatar = 2131296341;
        public static int name = 2131296586;
        public static int location = 2131296523;
        public static int chips = 2131296377;
        public static int progress = 2131296647;
        public static int empty = 2131296439;
        public static int empty_text = 2131296440;
        public static int label = 2131296508;
        public static int title = 2131296762;
        public static int photo = 2131296638;
        public static int photo_counter = 2131296639;
        public static int head = 2131296480;
        public static int subtitle = 2131296726;
        public static int description = 2131296409;
        public static int tagline = 2131296741;
        public static int badges = 2131296343;
        public static int ribbon = 2131296657;
        public static int intro = 2131296500;
        public static int features = 2131296452;
        public static int email = 2131296437;
        public static int facts = 2131296449;
        public static int infos = 2131296497;
        public static int actions = 2131296321;
        public static int btn_contact = 2131296353;
        public static int btn_report = 2131296361;
        public static int btn_private = 2131296360;
        public static int btn_block = 2131296352;
        public static int refresh = 2131296654;
        public static int image = 2131296494;
        public static int comment = 2131296387;
        public static int time = 2131296761;
        public static int count = 2131296396;
        public static int duration = 2131296429;
        public static int author = 2131296336;
        public static int badge = 2131296342;
        public static int menu = 2131296549;
        public static int messages = 2131296551;
        public static int input = 2131296499;
        public static int attach = 2131296335;
        public static int mic = 2131296552;
        public static int send = 2131296689;
        public static int price = 2131296646;
        public static int stats = 2131296719;
        public static int react = 2131296652;
        public static int fav = 2131296451;
        public static int share = 2131296690;
        public static int status = 2131296720;
        public static int link1 = 2131296518;
        public static int link2 = 2131296519;
        public static int notice = 2131296603;
        public static int pass = 2131296631;
        public static int submit = 2131296724;
        public static int value = 2131296786;
        public static int poll = 2131296641;
        public static int nav_account = 2131296587;
        public static int root = 2131296662;
        public static int collapsing = 2131296386;
        public static int toolbar = 2131296766;
        public static int btn_sort = 2131296364;
        public static int search = 2131296675;
        public static int btn_filters = 2131296356;
        public static int nav_community = 2131296588;
        public static int nav_home = 2131296589;
        public static int nav_messages = 2131296590;
        public static int nav_profiles = 2131296591;
        public static int heading = 2131296482;
        public static int btn_rose = 2131296363;
        public static int btn_crush = 2131296354;
        public static int btn_like = 2131296359;
        public static int pass2 = 2131296632;
        public static int btn_fav = 2131296355;
        public static int btn_intent = 2131296358;
        public static int choose = 2131296378;
        public static int btn_full = 2131296357;
        public static int initial = 2131296498;
        public static int btn_retry = 2131296362;
        public static int card = 2131296367;
        public static int container = 2131296390;
        public static int message = 2131296550;
        public static int text = 2131296742;
        public static int til_email = 2131296758;
        public static int til_pass = 2131296759;
        public static int til_pass2 = 2131296760;

        private id() {}
    }

    public static final class layout {
        public static int item_row = 2131492919;
        public static int item_profile = 2131492918;
        public static int fragment_profiles = 2131492913;
        public static int item_post = 2131492917;
        public static int item_pack = 2131492916;
        public static int activity_profile_detail = 2131492895;
        public static int activity_chat = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_auth = 2131492892;
        public static int row_info = 2131492977;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131623936;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_maskable = 2131689473;

        private mipmap() {}
    }

    public static final class string {
        public static int search_hint = 2131886290;
        public static int filters = 2131886158;
        public static int retry = 2131886289;
        public static int forgot_password = 2131886166;
        public static int end_of_list = 2131886149;
        public static int network_error = 2131886275;
        public static int open_on_site = 2131886278;
        public static int logout = 2131886174;
        public static int no_results = 2131886277;
        public static int report = 2131886287;
        public static int favorite_add = 2131886155;
        public static int favorite_remove = 2131886156;
        public static int send_link = 2131886295;
        public static int email = 2131886148;
        public static int password = 2131886279;
        public static int login = 2131886173;
        public static int register = 2131886286;
        public static int password_confirm = 2131886280;
        public static int reset = 2131886288;
        public static int apply = 2131886110;
        public static int no_favorites = 2131886276;
        public static int tagline = 2131886308;
        public static int app_name = 2131886108;
        public static int tab_home = 2131886302;
        public static int tab_profiles = 2131886306;
        public static int tab_packs = 2131886305;
        public static int tab_notifs = 2131886304;
        public static int tab_favorites = 2131886301;
        public static int tab_messages = 2131886303;
        public static int tab_community = 2131886300;
        public static int tab_testimonials = 2131886307;
        public static int tab_account = 2131886299;

        private string() {}
    }

    public static final class style {
        public static int Theme_Maktoub = 2131952170;
        public static int Mk_Chip = 2131951926;
        public static int Theme_Maktoub_Splash = 2131952171;
        public static int Theme_Maktoub_Story = 2131952172;
        public static int Mk_Title = 2131951928;
        public static int Mk_NavIndicator = 2131951927;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132082688;

        private xml() {}
    }

    private R() {}
}
