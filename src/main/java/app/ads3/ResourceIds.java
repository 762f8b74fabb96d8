package app.ads3;

/**
 * Resource ids, named by their hexadecimal value.
 */
public final class ResourceIds {
    /**
     * Each field name ends with its own value in hexadecimal, so resource7f110051 holds
     * 0x7f110051, which is 2131820625. Nothing checks that a name and its value agree, so change
     * both together or the name will point at a different id.
     */
    public static final int resource7f110051=2131820625;
    /**
     * All values share the top bytes 0x7f11 and differ only in the low 16 bits, which are the
     * entry index. For example, 0x7f1100a5 is 0x7f110000 (2131820544) plus 0xa5 (165), giving
     * 2131820709.
     */
    public static final int resource7f1100a5=2131820709;
    /**
     * These are compile-time constants, so callers compile the number in directly and can use it
     * as a switch case label. A changed value here has no effect on a caller until that caller is
     * recompiled.
     */
    public static final int resource7f11010e=2131820814;
    public static final int resource7f110169=2131820905;
    public static final int resource7f110235=2131821109;
    public static final int resource7f1102bd=2131821245;
    public static final int resource7f110329=2131821353;
    public static final int resource7f110053=2131820627;
    public static final int resource7f1100a7=2131820711;
    public static final int resource7f110110=2131820816;
    public static final int resource7f11016a=2131820906;
    public static final int resource7f110236=2131821110;
    public static final int resource7f1102be=2131821246;
    /**
     * This is the highest entry in the table: 0x32a is 810, and 2131820544 + 810 = 2131821354.
     * Gaps are normal, and not every index between 0x000 and 0x32a has a field.
     */
    public static final int resource7f11032a=2131821354;
    public static final int resource7f110055=2131820629;
    public static final int resource7f1100ac=2131820716;
    public static final int resource7f110111=2131820817;
    public static final int resource7f11016b=2131820907;
    public static final int resource7f110237=2131821111;
    public static final int resource7f1102bf=2131821247;
    public static final int resource7f110057=2131820631;
    public static final int resource7f1100ad=2131820717;
    public static final int resource7f110113=2131820819;
    public static final int resource7f11016c=2131820908;
    public static final int resource7f110238=2131821112;
    public static final int resource7f1102c0=2131821248;
    public static final int resource7f110059=2131820633;
    public static final int resource7f1100ae=2131820718;
    public static final int resource7f110114=2131820820;
    public static final int resource7f11016e=2131820910;
    public static final int resource7f110239=2131821113;
    public static final int resource7f1102c1=2131821249;
    public static final int resource7f11005b=2131820635;
    public static final int resource7f1100b0=2131820720;
    public static final int resource7f11011a=2131820826;
    public static final int resource7f11016f=2131820911;
    public static final int resource7f11023a=2131821114;
    public static final int resource7f1102c2=2131821250;
    public static final int resource7f110060=2131820640;
    public static final int resource7f1100b1=2131820721;
    public static final int resource7f11011b=2131820827;
    public static final int resource7f110170=2131820912;
    public static final int resource7f11023b=2131821115;
    public static final int resource7f1102c3=2131821251;
    public static final int resource7f110061=2131820641;
    public static final int resource7f1100b2=2131820722;
    public static final int resource7f11011c=2131820828;
    public static final int resource7f110172=2131820914;
    public static final int resource7f11023c=2131821116;
    public static final int resource7f1102c5=2131821253;
    public static final int resource7f110062=2131820642;
    public static final int resource7f1100b3=2131820723;
    public static final int resource7f11011d=2131820829;
    public static final int resource7f110175=2131820917;
    public static final int resource7f11023e=2131821118;
    public static final int resource7f1102c9=2131821257;
    public static final int resource7f110063=2131820643;
    public static final int resource7f1100b4=2131820724;
    public static final int resource7f11011e=2131820830;
    public static final int resource7f110176=2131820918;
    public static final int resource7f11023f=2131821119;
    public static final int resource7f1102cd=2131821261;
    public static final int resource7f110064=2131820644;
    public static final int resource7f1100b6=2131820726;
    public static final int resource7f11011f=2131820831;
    public static final int resource7f110177=2131820919;
    public static final int resource7f110240=2131821120;
    public static final int resource7f1102ce=2131821262;
    public static final int resource7f110067=2131820647;
    public static final int resource7f1100b7=2131820727;
    public static final int resource7f110121=2131820833;
    /**
     * Worked check: 0x194 is 404, and 2131820544 + 404 = 2131820948.
     */
    public static final int resource7f110194=2131820948;
    public static final int resource7f110241=2131821121;
    public static final int resource7f1102cf=2131821263;
    public static final int resource7f110068=2131820648;
    public static final int resource7f1100b8=2131820728;
    public static final int resource7f11012c=2131820844;
    public static final int resource7f110197=2131820951;
    public static final int resource7f110242=2131821122;
    public static final int resource7f1102d0=2131821264;
    public static final int resource7f110069=2131820649;
    public static final int resource7f1100b9=2131820729;
    public static final int resource7f11012d=2131820845;
    public static final int resource7f110198=2131820952;
    /**
     * Worked check: 0x250 is 592, and 2131820544 + 592 = 2131821136.
     */
    public static final int resource7f110250=2131821136;
    public static final int resource7f1102d1=2131821265;
    public static final int resource7f11006b=2131820651;
    public static final int resource7f1100ba=2131820730;
    public static final int resource7f11012e=2131820846;
    public static final int resource7f11019a=2131820954;
    public static final int resource7f110259=2131821145;
    public static final int resource7f1102d2=2131821266;
    public static final int resource7f11006e=2131820654;
    public static final int resource7f1100bb=2131820731;
    public static final int resource7f11012f=2131820847;
    public static final int resource7f11019b=2131820955;
    public static final int resource7f11025b=2131821147;
    public static final int resource7f1102d3=2131821267;
    public static final int resource7f110070=2131820656;
    public static final int resource7f1100bc=2131820732;
    public static final int resource7f110130=2131820848;
    public static final int resource7f11019c=2131820956;
    public static final int resource7f11025c=2131821148;
    public static final int resource7f1102d7=2131821271;
    public static final int resource7f110071=2131820657;
    public static final int resource7f1100bd=2131820733;
    public static final int resource7f110131=2131820849;
    public static final int resource7f1101ab=2131820971;
    public static final int resource7f11025d=2131821149;
    public static final int resource7f1102d8=2131821272;
    public static final int resource7f110072=2131820658;
    public static final int resource7f1100be=2131820734;
    public static final int resource7f110133=2131820851;
    public static final int resource7f1101bf=2131820991;
    public static final int resource7f11025e=2131821150;
    public static final int resource7f1102d9=2131821273;
    public static final int resource7f110073=2131820659;
    public static final int resource7f1100bf=2131820735;
    public static final int resource7f110134=2131820852;
    public static final int resource7f1101c9=2131821001;
    public static final int resource7f11025f=2131821151;
    public static final int resource7f1102da=2131821274;
    public static final int resource7f110074=2131820660;
    public static final int resource7f1100c0=2131820736;
    public static final int resource7f110135=2131820853;
    public static final int resource7f1101d2=2131821010;
    public static final int resource7f110260=2131821152;
    public static final int resource7f1102db=2131821275;
    public static final int resource7f110075=2131820661;
    public static final int resource7f1100c1=2131820737;
    public static final int resource7f110136=2131820854;
    public static final int resource7f1101d3=2131821011;
    public static final int resource7f110261=2131821153;
    public static final int resource7f1102dd=2131821277;
    public static final int resource7f110076=2131820662;
    public static final int resource7f1100c2=2131820738;
    public static final int resource7f110137=2131820855;
    public static final int resource7f1101e8=2131821032;
    public static final int resource7f110262=2131821154;
    public static final int resource7f1102de=2131821278;
    public static final int resource7f110077=2131820663;
    public static final int resource7f1100c3=2131820739;
    public static final int resource7f110138=2131820856;
    public static final int resource7f1101ee=2131821038;
    public static final int resource7f110264=2131821156;
    public static final int resource7f1102df=2131821279;
    public static final int resource7f110078=2131820664;
    public static final int resource7f1100c4=2131820740;
    public static final int resource7f11013a=2131820858;
    public static final int resource7f1101ef=2131821039;
    public static final int resource7f11026c=2131821164;
    public static final int resource7f1102e0=2131821280;
    public static final int resource7f110079=2131820665;
    public static final int resource7f1100c5=2131820741;
    public static final int resource7f11013c=2131820860;
    public static final int resource7f1101f0=2131821040;
    public static final int resource7f11026e=2131821166;
    public static final int resource7f1102e2=2131821282;
    /**
     * This is the lowest entry: 0x7f110000 is 2131820544, and every other value here is that base
     * plus the entry index. Declarations are not in numeric order, so find a value by its name,
     * not by its position in the list.
     */
    public static final int resource7f110000=2131820544;
    public static final int resource7f11007a=2131820666;
    public static final int resource7f1100c6=2131820742;
    public static final int resource7f11013d=2131820861;
    public static final int resource7f1101f1=2131821041;
    public static final int resource7f11026f=2131821167;
    public static final int resource7f1102e9=2131821289;
    public static final int resource7f110001=2131820545;
    public static final int resource7f11007b=2131820667;
    public static final int resource7f1100c7=2131820743;
    public static final int resource7f110140=2131820864;
    public static final int resource7f1101f6=2131821046;
    public static final int resource7f110273=2131821171;
    public static final int resource7f1102eb=2131821291;
    public static final int resource7f110003=2131820547;
    public static final int resource7f11007c=2131820668;
    public static final int resource7f1100c8=2131820744;
    public static final int resource7f110141=2131820865;
    public static final int resource7f1101f7=2131821047;
    public static final int resource7f110279=2131821177;
    public static final int resource7f1102ef=2131821295;
    public static final int resource7f110004=2131820548;
    public static final int resource7f11007d=2131820669;
    public static final int resource7f1100c9=2131820745;
    public static final int resource7f110142=2131820866;
    public static final int resource7f1101f8=2131821048;
    public static final int resource7f11027a=2131821178;
    public static final int resource7f1102f3=2131821299;
    public static final int resource7f110005=2131820549;
    public static final int resource7f11007e=2131820670;
    public static final int resource7f1100cf=2131820751;
    public static final int resource7f110143=2131820867;
    public static final int resource7f1101fa=2131821050;
    public static final int resource7f11027e=2131821182;
    public static final int resource7f1102f4=2131821300;
    public static final int resource7f110006=2131820550;
    public static final int resource7f11007f=2131820671;
    public static final int resource7f1100d2=2131820754;
    public static final int resource7f110144=2131820868;
    public static final int resource7f1101fd=2131821053;
    public static final int resource7f11027f=2131821183;
    public static final int resource7f1102f5=2131821301;
    public static final int resource7f110008=2131820552;
    public static final int resource7f110080=2131820672;
    public static final int resource7f1100d7=2131820759;
    public static final int resource7f110146=2131820870;
    public static final int resource7f1101fe=2131821054;
    public static final int resource7f110281=2131821185;
    public static final int resource7f1102f6=2131821302;
    public static final int resource7f110011=2131820561;
    public static final int resource7f110081=2131820673;
    public static final int resource7f1100d8=2131820760;
    public static final int resource7f110147=2131820871;
    public static final int resource7f110201=2131821057;
    public static final int resource7f110282=2131821186;
    public static final int resource7f1102f7=2131821303;
    public static final int resource7f110022=2131820578;
    public static final int resource7f110082=2131820674;
    public static final int resource7f1100d9=2131820761;
    public static final int resource7f110148=2131820872;
    public static final int resource7f110202=2131821058;
    public static final int resource7f110284=2131821188;
    public static final int resource7f1102f8=2131821304;
    public static final int resource7f110023=2131820579;
    public static final int resource7f110083=2131820675;
    public static final int resource7f1100dc=2131820764;
    public static final int resource7f11014a=2131820874;
    public static final int resource7f11020b=2131821067;
    public static final int resource7f110289=2131821193;
    public static final int resource7f1102f9=2131821305;
    /**
     * Worked check: 0x35 is 53, and 2131820544 + 53 = 2131820597.
     */
    public static final int resource7f110035=2131820597;
    public static final int resource7f110084=2131820676;
    public static final int resource7f1100e0=2131820768;
    public static final int resource7f11014c=2131820876;
    public static final int resource7f11020c=2131821068;
    public static final int resource7f110298=2131821208;
    public static final int resource7f1102fa=2131821306;
    public static final int resource7f110038=2131820600;
    public static final int resource7f110085=2131820677;
    public static final int resource7f1100e2=2131820770;
    public static final int resource7f110153=2131820883;
    public static final int resource7f11020d=2131821069;
    public static final int resource7f110299=2131821209;
    public static final int resource7f1102fb=2131821307;
    public static final int resource7f110039=2131820601;
    public static final int resource7f110086=2131820678;
    public static final int resource7f1100e3=2131820771;
    public static final int resource7f110158=2131820888;
    public static final int resource7f110214=2131821076;
    public static final int resource7f11029a=2131821210;
    public static final int resource7f1102fc=2131821308;
    public static final int resource7f11003b=2131820603;
    public static final int resource7f110087=2131820679;
    public static final int resource7f1100e5=2131820773;
    public static final int resource7f110159=2131820889;
    public static final int resource7f110215=2131821077;
    public static final int resource7f11029d=2131821213;
    public static final int resource7f1102fd=2131821309;
    public static final int resource7f11003f=2131820607;
    public static final int resource7f110088=2131820680;
    public static final int resource7f1100e6=2131820774;
    public static final int resource7f11015a=2131820890;
    public static final int resource7f110216=2131821078;
    public static final int resource7f1102a3=2131821219;
    public static final int resource7f110305=2131821317;
    public static final int resource7f110041=2131820609;
    public static final int resource7f110089=2131820681;
    public static final int resource7f1100e7=2131820775;
    public static final int resource7f11015b=2131820891;
    public static final int resource7f110219=2131821081;
    public static final int resource7f1102a4=2131821220;
    public static final int resource7f110306=2131821318;
    public static final int resource7f110042=2131820610;
    public static final int resource7f11008a=2131820682;
    public static final int resource7f1100ee=2131820782;
    public static final int resource7f11015f=2131820895;
    public static final int resource7f11021a=2131821082;
    public static final int resource7f1102a5=2131821221;
    public static final int resource7f110315=2131821333;
    public static final int resource7f110043=2131820611;
    public static final int resource7f11008b=2131820683;
    public static final int resource7f1100f8=2131820792;
    public static final int resource7f110160=2131820896;
    public static final int resource7f11021e=2131821086;
    public static final int resource7f1102a6=2131821222;
    public static final int resource7f11031a=2131821338;
    public static final int resource7f110044=2131820612;
    public static final int resource7f110093=2131820691;
    public static final int resource7f1100fb=2131820795;
    public static final int resource7f110161=2131820897;
    public static final int resource7f110220=2131821088;
    public static final int resource7f1102ac=2131821228;
    public static final int resource7f11031b=2131821339;
    public static final int resource7f110045=2131820613;
    public static final int resource7f110094=2131820692;
    public static final int resource7f1100fc=2131820796;
    public static final int resource7f110162=2131820898;
    public static final int resource7f110225=2131821093;
    public static final int resource7f1102af=2131821231;
    public static final int resource7f110322=2131821346;
    public static final int resource7f110046=2131820614;
    public static final int resource7f11009e=2131820702;
    public static final int resource7f1100fd=2131820797;
    public static final int resource7f110163=2131820899;
    public static final int resource7f110226=2131821094;
    public static final int resource7f1102b7=2131821239;
    public static final int resource7f110323=2131821347;
    public static final int resource7f110047=2131820615;
    public static final int resource7f11009f=2131820703;
    public static final int resource7f1100fe=2131820798;
    public static final int resource7f110164=2131820900;
    public static final int resource7f110227=2131821095;
    public static final int resource7f1102b8=2131821240;
    public static final int resource7f110324=2131821348;
    public static final int resource7f110048=2131820616;
    public static final int resource7f1100a1=2131820705;
    public static final int resource7f110101=2131820801;
    public static final int resource7f110165=2131820901;
    public static final int resource7f110231=2131821105;
    public static final int resource7f1102b9=2131821241;
    public static final int resource7f110325=2131821349;
    public static final int resource7f11004b=2131820619;
    public static final int resource7f1100a2=2131820706;
    public static final int resource7f110102=2131820802;
    public static final int resource7f110166=2131820902;
    public static final int resource7f110232=2131821106;
    public static final int resource7f1102ba=2131821242;
    public static final int resource7f110326=2131821350;
    public static final int resource7f11004c=2131820620;
    public static final int resource7f1100a3=2131820707;
    public static final int resource7f110106=2131820806;
    public static final int resource7f110167=2131820903;
    public static final int resource7f110233=2131821107;
    public static final int resource7f1102bb=2131821243;
    public static final int resource7f110327=2131821351;
    public static final int resource7f110050=2131820624;
    public static final int resource7f1100a4=2131820708;
    public static final int resource7f11010c=2131820812;
    public static final int resource7f110168=2131820904;
    public static final int resource7f110234=2131821108;
    public static final int resource7f1102bc=2131821244;
    /**
     * This is the last declaration but not the highest value. 0x328 is 808, giving 2131821352.
     * Because the top byte is 0x7f, every value here is a positive int, and the hex literal could
     * replace the decimal without a cast.
     */
    public static final int resource7f110328=2131821352;
}
