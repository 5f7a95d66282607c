package ru.torrotia.app;

public final class R {
  private R() {}

  public static final class bool {
    public static int light_status_bar=2130968581;

    private bool() {}
  }
  public static final class color {
    public static int accent=2131034137;
    public static int bg=2131034146;
    public static int black=2131034147;
    public static int bubble_in=2131034154;
    public static int bubble_out=2131034155;
    public static int danger=2131034164;
    public static int field_border=2131034209;
    public static int muted=2131034868;
    public static int ok=2131034871;
    public static int online=2131034872;
    public static int panel=2131034873;
    public static int panel2=2131034874;
    public static int text=2131034895;
    public static int white=2131034898;

    private color() {}
  }
  public static final class drawable {
    public static int avatar_circle=2131165309;
    public static int badge_bg=2131165312;
    public static int btn_bg=2131165313;
    public static int bubble_in=2131165322;
    public static int bubble_out=2131165323;
    public static int circle_green=2131165324;
    public static int circle_red=2131165325;
    public static int circle_scrim=2131165326;
    public static int edit_bg=2131165332;
    public static int ic_eye=2131165342;
    public static int ic_eye_off=2131165343;
    public static int ic_launcher=2131165345;
    public static int ic_launcher_background=2131165346;
    public static int ic_launcher_foreground=2131165347;
    public static int ic_notification=2131165355;
    public static int reaction_bg=2131165430;

    private drawable() {}
  }
  public static final class id {
    public static int acceptBtn=2131230735;
    public static int action=2131230769;
    public static int actionsLink=2131230791;
    public static int attach=2131230806;
    public static int attachAudio=2131230807;
    public static int attachFile=2131230808;
    public static int attachImage=2131230809;
    public static int attachMore=2131230810;
    public static int audioLabel=2131230811;
    public static int audioPlay=2131230812;
    public static int avatar=2131230817;
    public static int avatarGrid=2131230818;
    public static int avatarPreview=2131230819;
    public static int back=2131230820;
    public static int badge=2131230821;
    public static int bio=2131230827;
    public static int body=2131230829;
    public static int bubble=2131230835;
    public static int callAudio=2131230838;
    public static int callVideo=2131230840;
    public static int camBtn=2131230841;
    public static int check=2131230852;
    public static int close=2131230861;
    public static int code=2131230863;
    public static int composerBar=2131230865;
    public static int connState=2131230868;
    public static int contactsBtn=2131230870;
    public static int contactsHint=2131230871;
    public static int continueBtn=2131230876;
    public static int createBtn=2131230882;
    public static int dot=2131230907;
    public static int email=2131230925;
    public static int emoji=2131230927;
    public static int emojiGrid=2131230928;
    public static int emojiPanel=2131230929;
    public static int emojiTabs=2131230930;
    public static int empty=2131230931;
    public static int eventBox=2131230937;
    public static int extras=2131230941;
    public static int grantAll=2131230963;
    public static int groupMenu=2131230966;
    public static int hangupBtn=2131230970;
    public static int icon=2131230978;
    public static int image=2131230983;
    public static int input=2131230988;
    public static int list=2131231004;
    public static int localView=2131231007;
    public static int loginBtn=2131231008;
    public static int mediaWrap=2131231035;
    public static int menu=2131231036;
    public static int menuBtn=2131231037;
    public static int mic=2131231039;
    public static int micBtn=2131231040;
    public static int name=2131231074;
    public static int nick=2131231085;
    public static int nickInput=2131231086;
    public static int nickname=2131231087;
    public static int ogCard=2131231097;
    public static int ogDesc=2131231098;
    public static int ogImage=2131231099;
    public static int ogSite=2131231100;
    public static int ogTitle=2131231101;
    public static int peerName=2131231131;
    public static int peerStatus=2131231132;
    public static int phone=2131231134;
    public static int photoBtn=2131231135;
    public static int photoClear=2131231136;
    public static int pinMark=2131231138;
    public static int playIcon=2131231139;
    public static int pollBox=2131231140;
    public static int preview=2131231145;
    public static int progress=2131231146;
    public static int reactLink=2131231151;
    public static int reactions=2131231152;
    public static int readinessBanner=2131231153;
    public static int recBar=2131231154;
    public static int recCancel=2131231155;
    public static int recHint=2131231156;
    public static int recSend=2131231157;
    public static int recTime=2131231158;
    public static int remoteView=2131231160;
    public static int replyBar=2131231161;
    public static int replyBarText=2131231162;
    public static int replyCancel=2131231163;
    public static int replyLink=2131231164;
    public static int replyPreview=2131231165;
    public static int replySender=2131231166;
    public static int replyText=2131231167;
    public static int resend=2131231169;
    public static int role=2131231175;
    public static int row=2131231177;
    public static int save=2131231179;
    public static int saveBtn=2131231180;
    public static int search=2131231191;
    public static int searchBar=2131231192;
    public static int searchBtn=2131231193;
    public static int searchClose=2131231194;
    public static int searchInput=2131231195;
    public static int selectedCount=2131231208;
    public static int send=2131231210;
    public static int senderName=2131231211;
    public static int siteGuide=2131231219;
    public static int state=2131231244;
    public static int subtitle=2131231251;
    public static int summary=2131231252;
    public static int swipe=2131231254;
    public static int switchCamBtn=2131231255;
    public static int text=2131231270;
    public static int themeAuto=2131231286;
    public static int themeDark=2131231287;
    public static int themeGroup=2131231288;
    public static int themeLight=2131231289;
    public static int time=2131231290;
    public static int title=2131231291;
    public static int typing=2131231309;
    public static int updateBanner=2131231314;
    public static int uploadBar=2131231315;
    public static int uploadText=2131231316;
    public static int verifyBtn=2131231318;
    public static int video=2131231320;
    public static int videoCam=2131231321;
    public static int who=2131231331;
    public static int why=2131231332;

    private id() {}
  }
  public static final class layout {
    public static int activity_call=2131427356;
    public static int activity_catalog=2131427357;
    public static int activity_chat=2131427358;
    public static int activity_login=2131427359;
    public static int activity_main=2131427360;
    public static int activity_media_viewer=2131427361;
    public static int activity_members=2131427362;
    public static int activity_new_group=2131427363;
    public static int activity_nickname=2131427364;
    public static int activity_permissions=2131427365;
    public static int activity_profile=2131427366;
    public static int activity_splash=2131427367;
    public static int activity_verify=2131427368;
    public static int item_community=2131427387;
    public static int item_conversation=2131427388;
    public static int item_hint=2131427389;
    public static int item_member=2131427390;
    public static int item_message=2131427391;
    public static int item_permission=2131427392;
    public static int item_section=2131427393;
    public static int item_user_select=2131427394;

    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher=2131558400;
    public static int ic_launcher_round=2131558401;

    private mipmap() {}
  }
  public static final class string {
    public static int app_name=2131689500;

    private string() {}
  }
  public static final class style {
    public static int Theme_Torrotia=2131755636;
    public static int Theme_Torrotia_Transparent=2131755637;

    private style() {}
  }
  public static final class xml {
    public static int file_paths=2131886080;

    private xml() {}
  }
}
