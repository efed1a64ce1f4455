package galralix.cerradura;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 2131034146;
        public static int bad = 2131034145;
        public static int brand = 2131034147;
        public static int brand_dark = 2131034148;
        public static int brand_soft = 2131034149;
        public static int ink = 2131034212;
        public static int ink_soft = 2131034213;
        public static int line = 2131034214;
        public static int ok = 2131034868;
        public static int surface = 2131034883;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_disabled = 2131165305;
        public static int bg_input = 2131165306;
        public static int bg_outline = 2131165307;
        public static int bg_suggestion = 2131165308;
        public static int chip_bg = 2131165317;
        public static int circle_close = 2131165318;
        public static int circle_open = 2131165319;
        public static int dot_gray = 2131165325;
        public static int dot_green = 2131165326;
        public static int gradient_close = 2131165327;
        public static int gradient_open = 2131165328;
        public static int gradient_primary = 2131165329;
        public static int ic_add_person = 2131165330;
        public static int ic_arrow_up = 2131165332;
        public static int ic_back = 2131165333;
        public static int ic_bt = 2131165334;
        public static int ic_bug = 2131165335;
        public static int ic_check_circle = 2131165342;
        public static int ic_eye = 2131165345;
        public static int ic_eye_off = 2131165346;
        public static int ic_history = 2131165347;
        public static int ic_info = 2131165348;
        public static int ic_lock = 2131165350;
        public static int ic_lock_open = 2131165351;
        public static int ic_menu = 2131165355;
        public static int ic_qr = 2131165360;
        public static int ic_schedule = 2131165361;
        public static int ic_sel = 2131165363;
        public static int ic_settings = 2131165364;
        public static int ic_speaker = 2131165365;
        public static int ic_star = 2131165366;
        public static int ic_star_fill = 2131165367;
        public static int ic_users = 2131165368;
        public static int logo_full = 2131165369;
        public static int logo_portada = 2131165370;
        public static int pill = 2131165443;
        public static int tile_bg = 2131165445;
    }

    public static final class id {
        private id() {}
        public static int boxProgress = 2131230808;
        public static int btnAdd = 2131230809;
        public static int btnAssociate = 2131230810;
        public static int btnBack = 2131230811;
        public static int btnCancel = 2131230812;
        public static int btnCancelLink = 2131230813;
        public static int btnCheck = 2131230814;
        public static int btnClose = 2131230815;
        public static int btnConfirm = 2131230816;
        public static int btnConnect = 2131230817;
        public static int btnCopy = 2131230818;
        public static int btnEye = 2131230819;
        public static int btnInvite = 2131230820;
        public static int btnLog = 2131230821;
        public static int btnManage = 2131230822;
        public static int btnMatch = 2131230823;
        public static int btnMenu = 2131230824;
        public static int btnOpen = 2131230825;
        public static int btnPair = 2131230826;
        public static int btnPrimary = 2131230827;
        public static int btnQr = 2131230828;
        public static int btnRefresh = 2131230829;
        public static int btnReset = 2131230830;
        public static int chips = 2131230842;
        public static int deviceList = 2131230874;
        public static int drawer = 2131230888;
        public static int etCode = 2131230902;
        public static int etDesc = 2131230903;
        public static int etMaster = 2131230904;
        public static int etName = 2131230905;
        public static int etUser = 2131230906;
        public static int eventList = 2131230907;
        public static int grpMain = 2131230934;
        public static int ivDoor = 2131230953;
        public static int ivSel = 2131230954;
        public static int ivStar = 2131230955;
        public static int ivStatus = 2131230956;
        public static int lockList = 2131230969;
        public static int navAccounts = 2131231029;
        public static int navDoors = 2131231030;
        public static int navPair = 2131231031;
        public static int navSettings = 2131231032;
        public static int navSupport = 2131231033;
        public static int navUpdate = 2131231034;
        public static int navView = 2131231035;
        public static int progress = 2131231083;
        public static int rowAccess = 2131231096;
        public static int rowAccessories = 2131231097;
        public static int rowAccounts = 2131231098;
        public static int rowBridgeCreds = 2131231099;
        public static int rowHow = 2131231100;
        public static int rowInfo = 2131231101;
        public static int rowInvite = 2131231102;
        public static int rowLang = 2131231103;
        public static int rowLatch0D = 2131231104;
        public static int rowLatch0F = 2131231105;
        public static int rowMode = 2131231106;
        public static int rowPeople = 2131231107;
        public static int rowSchedule = 2131231108;
        public static int rowSupport = 2131231109;
        public static int rowTech = 2131231110;
        public static int rowUpdate = 2131231111;
        public static int step1 = 2131231164;
        public static int step2 = 2131231165;
        public static int stepBefore = 2131231166;
        public static int stepMaster = 2131231167;
        public static int stepName = 2131231168;
        public static int stepUser = 2131231169;
        public static int tvBkeyMac = 2131231220;
        public static int tvBkeyPerson = 2131231221;
        public static int tvBkeyStatus = 2131231222;
        public static int tvCodeCount = 2131231223;
        public static int tvConn = 2131231224;
        public static int tvDevMac = 2131231225;
        public static int tvDevName = 2131231226;
        public static int tvDoor = 2131231227;
        public static int tvDoorSub = 2131231228;
        public static int tvEmpty = 2131231229;
        public static int tvLang = 2131231230;
        public static int tvLatch0D = 2131231231;
        public static int tvLatch0F = 2131231232;
        public static int tvLockName = 2131231233;
        public static int tvLog = 2131231234;
        public static int tvMasterCount = 2131231235;
        public static int tvName = 2131231236;
        public static int tvNameCount = 2131231237;
        public static int tvNameSub = 2131231238;
        public static int tvProgress = 2131231239;
        public static int tvProx = 2131231240;
        public static int tvScanning = 2131231241;
        public static int tvStatus = 2131231242;
        public static int tvStatusHint = 2131231243;
        public static int tvStep = 2131231244;
        public static int tvUserCount = 2131231245;
        public static int tvVersion = 2131231246;
        public static int voltList = 2131231259;
    }

    public static final class layout {
        private layout() {}
        public static int activity_access = 2131427356;
        public static int activity_add_lock = 2131427357;
        public static int activity_bkey = 2131427358;
        public static int activity_bkey_pair = 2131427359;
        public static int activity_home = 2131427360;
        public static int activity_invite_code = 2131427361;
        public static int activity_lock = 2131427362;
        public static int activity_log = 2131427363;
        public static int activity_pair_done = 2131427364;
        public static int activity_pair_wizard = 2131427365;
        public static int activity_scan = 2131427366;
        public static int activity_settings = 2131427367;
        public static int activity_tech = 2131427368;
        public static int item_lock_card = 2131427387;
        public static int item_scan_device = 2131427388;
        public static int nav_header = 2131427440;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
    }

    public static final class menu {
        private menu() {}
        public static int nav_menu = 2131558400;
    }

    public static final class style {
        private style() {}
        public static int Theme_GalraLix = 2131821074;
        public static int Divider = 2131820834;
        public static int Row = 2131820869;
        public static int RowChevron = 2131820870;
        public static int RowIcon = 2131820871;
        public static int RowSub = 2131820872;
        public static int RowText = 2131820873;
        public static int RowTitle = 2131820874;
    }
}
