/*
 * Turns a numeric command code into a prebuilt packet object that can encode that command. The
 * constructor fills seven HashMaps, one per code block, each keyed by the decimal code with one
 * instance per code. getPacket picks a map by the code's range and then looks the code up in that
 * map. The same instance is returned on each lookup from one factory, and Packet.encode stores its
 * frame in fields, so callers sharing a factory share that state.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

import java.util.HashMap;

public class PacketFactory
{
    /**
     * コンストラクタ
     */
    public PacketFactory()
    {
        // All seven maps must exist before getPacket is called, because it calls get on whichever
        // map the range selects and a map still null would throw.
        this.initControlMap();
        this.initCommandMap();
        this.initResponseMap();
        this.initDataMap();
        this.initConfigMap();
        this.initExtendedMap();
        this.initDiagnosticMap();
    }

    /**
     * Codes 0 to 2; getPacket's range test for this block is exactly 0..2, so every value it
     * admits has an entry.
     */
    private HashMap<Integer, Object> controlPackets;
    private void initControlMap()
    {
        controlPackets = new HashMap<Integer, Object>();

        controlPackets.put(0, new CommandCode0());
        controlPackets.put(1, new CommandCode1());
        controlPackets.put(2, new Command2());
    }

    /**
     * Codes 256 to 328 (0x0100 to 0x0148), in short runs. Values between the runs, such as 259 or
     * 300, pass getPacket's range test but have no entry, so null is returned for them.
     */
    private HashMap<Integer, Object> commandPackets;
    private void initCommandMap()
    {
        commandPackets = new HashMap<Integer, Object>();

        commandPackets.put(256, new CommandCode256());
        commandPackets.put(257, new CommandCode257());
        commandPackets.put(258, new CommandCode258());

        commandPackets.put(272, new Command272());
        commandPackets.put(273, new Command273());
        commandPackets.put(274, new Command274());

        commandPackets.put(288, new CommandCode288()); //0288
        commandPackets.put(289, new CommandCode289()); //0289
        commandPackets.put(290, new CommandCode290()); //0290

        commandPackets.put(304, new CommandCode304()); //0304
        commandPackets.put(305, new CommandCode305()); //0305
        commandPackets.put(306, new CommandCode306()); //0306

        // Command307 sets its code as hex 0x0133, which is this same key, 307.
        commandPackets.put(307, new Command307()); //0307
        commandPackets.put(308, new CommandCode308()); //0308
        commandPackets.put(309, new CommandCode309()); //0309

        commandPackets.put(320, new CommandCode320()); //0320
        commandPackets.put(321, new CommandCode321()); //0321
        commandPackets.put(322, new CommandCode322()); //0322
        commandPackets.put(323, new CommandCode323()); //0323
        commandPackets.put(324, new CommandCode324()); //0324
        commandPackets.put(325, new CommandCode325()); //0325
        commandPackets.put(326, new Command326()); //0326
        commandPackets.put(327, new Command327()); //0327
        commandPackets.put(328, new Command328()); //0328
    }

    /**
     * Codes 512 to 516 (0x0200 to 0x0204), a run with an entry for each value that matches
     * getPacket's range exactly.
     */
    private HashMap<Integer, Object> responsePackets;
    private void initResponseMap()
    {
        responsePackets = new HashMap<Integer, Object>();

        responsePackets.put(512, new CommandCode512());
        responsePackets.put(513, new CommandCode513());
        responsePackets.put(514, new CommandCode514());
        responsePackets.put(515, new CommandCode515());
        responsePackets.put(516, new CommandCode516());
    }

    /**
     * getPacket sends every code from 0x0300 to 0x03D3 (768 to 979) here. Codes 768 to 815, 822 to
     * 927 and 930 to 975 pass that test but find no entry.
     */
    private HashMap<Integer, Object> dataPackets;
    private void initDataMap()
    {
        dataPackets = new HashMap<Integer, Object>();

        dataPackets.put(816, new Command816()); //0816
        dataPackets.put(817, new Command817()); //0817

        dataPackets.put(818, new Command818());  //0818
        dataPackets.put(819, new Command819());  //0819
        dataPackets.put(820, new Command820());  //0820
        dataPackets.put(821, new Command821());  //0821

        dataPackets.put(928, new CommandCode928());  //0928
        dataPackets.put(929, new CommandCode929());  //0929


        dataPackets.put(976, new CommandCode976());  //0976
        dataPackets.put(977, new CommandCode977());  //0977
        dataPackets.put(978, new CommandCode978());  //0978
        dataPackets.put(979, new CommandCode979());  //0979
    }

    /**
     * Codes 1024 to 1267, reached through the 0x0400 to 0x04F3 range. Command classes and
     * CommandCode classes are mixed in one map and all are stored as Object.
     */
    private HashMap<Integer, Object> configPackets;
    private void initConfigMap()
    {
        configPackets = new HashMap<Integer, Object>();

        configPackets.put(1024, new CommandCode1024());
        configPackets.put(1025, new CommandCode1025());
        configPackets.put(1026, new CommandCode1026());
        configPackets.put(1027, new CommandCode1027());

        configPackets.put(1040, new CommandCode1040());
        configPackets.put(1041, new CommandCode1041());
        configPackets.put(1042, new CommandCode1042());
        configPackets.put(1043, new CommandCode1043());

        configPackets.put(1056, new Command1056());
        configPackets.put(1057, new Command1057());
        configPackets.put(1058, new Command1058());

        configPackets.put(1072, new CommandCode1072());
        configPackets.put(1073, new CommandCode1073());
        configPackets.put(1074, new CommandCode1074());

        configPackets.put(1088, new CommandCode1088());
        configPackets.put(1089, new CommandCode1089());
        configPackets.put(1090, new CommandCode1090());

        configPackets.put(1104, new CommandCode1104());
        configPackets.put(1105, new CommandCode1105());
        configPackets.put(1106, new CommandCode1106());

        configPackets.put(1120, new CommandCode1120());
        configPackets.put(1121, new Command1121());

        configPackets.put(1122, new CommandCode1122());
        configPackets.put(1136, new CommandCode1136());
        configPackets.put(1137, new CommandCode1137());
        configPackets.put(1138, new CommandCode1138());

        configPackets.put(1152, new CommandCode1152());
        configPackets.put(1153, new Command1153());
        configPackets.put(1154, new Command1154());//1154

        configPackets.put(1168, new CommandCode1168());//1168
        configPackets.put(1169, new CommandCode1169());//1169
        configPackets.put(1170, new CommandCode1170());//1170

        configPackets.put(1264, new CommandCode1264());//1264
        configPackets.put(1265, new CommandCode1265());//1265
        configPackets.put(1266, new CommandCode1266());//1266
        configPackets.put(1267, new CommandCode1267());//1267
    }

    /**
     * Codes 1280 to 1528, reached through the 0x0500 to 0x05F8 range. Only 16 keys are filled, so
     * most codes in that range return null.
     */
    private HashMap<Integer, Object> extendedPackets;
    private void initExtendedMap(){
        extendedPackets = new HashMap<Integer, Object>();

        extendedPackets.put(1280, new CommandCode1280());
        extendedPackets.put(1281, new CommandCode1281());
        extendedPackets.put(1312, new CommandCode1312());
        extendedPackets.put(1313, new CommandCode1313());
        extendedPackets.put(1315, new CommandCode1315());
        extendedPackets.put(1316, new CommandCode1316());
        extendedPackets.put(1318, new CommandCode1318());
        extendedPackets.put(1319, new CommandCode1319());
        extendedPackets.put(1344, new CommandCode1344());
        extendedPackets.put(1345, new CommandCode1295());
        extendedPackets.put(1523, new CommandCode1523());
        extendedPackets.put(1524, new CommandCode1524());
        extendedPackets.put(1525, new CommandCode1525());
        extendedPackets.put(1526, new CommandCode1526());
        extendedPackets.put(1527, new CommandCode1527());
        extendedPackets.put(1528, new CommandCode1528());
    }

    /**
     * Codes 1536 to 1544 (0x0600 to 0x0608), with an entry for every value in that range.
     */
    private HashMap<Integer, Object> diagnosticPackets;
    private void initDiagnosticMap(){
        diagnosticPackets = new HashMap<Integer, Object>();

        diagnosticPackets.put(1536, new CommandCode1536());
        diagnosticPackets.put(1537, new CommandCode1537());
        diagnosticPackets.put(1538, new CommandCode1538());
        diagnosticPackets.put(1539, new CommandCode1539());
        diagnosticPackets.put(1540, new CommandCode1540());
        diagnosticPackets.put(1541, new CommandCode1541());
        diagnosticPackets.put(1542, new CommandCode1542());
        diagnosticPackets.put(1543, new CommandCode1543());
        diagnosticPackets.put(1544, new CommandCode1544());

    }

    //パケットを取得
    public Object getPacket(int code){
        // The range test only picks a map; inside it, HashMap.get returns null for any code with
        // no entry. Example: 820 lies in 768..979, so dataPackets is chosen and its Command820 is
        // returned. Callers must cast the Object result, as FrameParser.encodeCommand does.
        HashMap<Integer, Object> packets = null;

        if (code >= 0 && code <= 2)
        {
            packets = controlPackets;
        }
        else if (0x0100 <= code && code <= 0x0148)
        {
            packets = commandPackets;
        }
        else if (0x0200 <= code && code <= 0x0204)
        {
            packets = responsePackets;
        }
        else if (0x0300 <= code && code <= 0x03D3)
        {
            packets = dataPackets;
        }
        else if (0x0400 <= code && code <= 0x04F3)
        {
            packets = configPackets;
        }
        else if (0x0500 <= code && code <= 0x05F8)
        {
            packets = extendedPackets;
        }
        else if (0x0600 <= code && code <= 0x0608)
        {
            packets = diagnosticPackets;
        }
        else
        {
            // Negative codes and codes in the gaps between blocks, such as 3 to 255 or 329 to 511,
            // end here without reading any map.
            return null;
        }

        //指令コードで対応するパケットを取得
        return packets.get(code);
    }
}
