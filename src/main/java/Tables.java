/**
 * Holds constant tables built once when the interface is initialized. sineTable has 91 entries
 * that follow 10000 times the sine of the index in degrees, so index 30 is 5000 and index 90 is
 * 10000. Many arrays have 17 entries, one per index from 0 to 16: wrLabels, maskA, maskB, widths,
 * ranges, ranges2 and the rows of channelTable. Every maskB entry is a multiple of 1024, and each
 * maskA entry is one more. ranges2 steps by 2 from 200, except that 230 sits at index 12. offsets
 * is zero except for 150 at indices 26, 28, 30 and 32.
 */
public interface Tables {

    // sineTable — 91 entries
    static short[] sineTable = initSineTable();

    // channelTable — 17 rows × 4
    static int[][] channelTable = initChannelTable();

    // channelTable2 — 16 rows × 4
    static int[][] channelTable2 = initChannelTable2();

    // string labels
    static String[] wrLabels = {
        "WR 150",        // 0
        "WR 60",         // 1
        "WR 00:19.96",   // 2
        "",              // 3
        "WR 00:19.88",   // 4
        "WR 00:14.10",   // 5
        "WR 00:09.95",   // 6
        "WR 00:16.54",   // 7
        "WR 10.56",      // 8
        "WR 26.09",      // 9
        "WR 71.00",      // 10
        "WR 19.93",      // 11
        "",              // 12
        "",              // 13
        "",              // 14
        "",              // 15
        ""               // 16
    };

    // pointsA — 25 entries x 3
    static int[][] pointsA = {
        {43,134,57},{67,124,58},{142,120,62},{155,120,64},{185,118,58},
        {200,125,59},{255,123,60},{268,126,21},{346,124,63},{360,124,57},
        {389,121,64},{490,123,57},{517,125,63},{536,124,64},{617,122,58},
        {632,123,60},{667,120,62},{680,120,64},{653,136,21},{748,126,63},
        {798,122,61},{811,121,62},{829,129,58},{950,212,65},{900,218,26}
    };

    // pointsB — 29 entries x 3
    static int[][] pointsB = {
        {43,160,57},{67,173,58},{142,170,62},{155,170,64},{185,168,58},
        {200,171,59},{255,172,60},{346,172,63},{360,170,57},{389,171,64},
        {490,173,57},{536,172,64},{617,172,58},{632,173,60},{667,170,62},
        {680,170,64},{653,173,63},{748,170,61},{798,171,62},{811,160,58},
        {846,172,63},{960,170,57},{989,171,64},{-43,170,21},{-67,172,63},
        {-142,171,57},{-155,171,64},{-185,173,57},{-200,170,63}
    };

    // counts
    static int[] counts3 = {2, 3, 4};
    static int[] indices = {1,10,3,12,4,8,13,14};

    // thresholds
    static int[] thresholds = {152, 173, 206, 235};

    // offsets — 34 int[] array (mostly zero, a few non-zero)
    static int[] offsets = initOffsets();

    // other int tables
    static int[] codes  = {4, 3, 1, 6, 4};

    static int[] maskA  = {11265,13313,29697,25601,28673,31745,9217,9217,9217,22529,22529,9217,27649,16385,19457,24577,5121};
    static int[] maskB  = {11264,13312,29696,25600,28672,31744,9216,9216,9216,22528,22528,9216,27648,16384,19456,24576,5120};
    static int[] widths = {2,2,1,3,1,1,1,1,3,3,3,3,4,4,4,3,4};

    static int[][] ranges  = {{184,3},{171,3},{174,2},{176,3},{179,5},{192,6},{164,7},{164,7},{164,7},{164,7},{164,7},{164,7},{187,5},{187,5},{187,5},{187,5},{187,5}};

    static int[][] ranges2 = {{200,2},{202,2},{204,2},{206,2},{208,2},{210,2},{212,2},{214,2},{216,2},{218,2},{220,2},{222,2},{230,2},{224,2},{226,2},{228,2},{232,2}};

    // region names — 6 arrays x 5 entries
    static String[][] regionNames = {
        {"\u4e2d\u56fd","\u9999\u6e2f","\u6fb3\u95e8","\u53f0\u5317","\u65e5\u672c"},  // 中国 香港 澳门 台北 日本
        {"\u671d\u9c9c","\u97e9\u56fd","\u8499\u53e4","\u9a6c\u6765\u897f\u4e9a","\u65b0\u52a0\u5761"},  // 朝鲜 韩国 蒙古 马来西亚 新加坡
        {"\u6cf0\u56fd","\u963f\u5bcc\u6c57","\u4e0d\u4e39","\u5370\u5ea6","\u9a6c\u5c14\u4ee3\u592b"},  // 泰国 阿富汗 不丹 印度 马尔代夫
        {"\u5df4\u57fa\u65af\u5766","\u54c8\u8428\u514b\u65af\u5766","\u5409\u5c14\u5409\u65af\u65af\u5766","\u5854\u5409\u514b\u65af\u5766","\u571f\u5e93\u66fc\u65af\u5766"}, // 巴基斯坦 哈萨克斯坦 吉尔吉斯斯坦 塔吉克斯坦 土库曼斯坦
        {"\u4e4c\u5179\u522b\u514b\u65af\u5766","\u5df4\u6797","\u4f0a\u6717","\u4f0a\u62c9\u514b","\u7ea6\u65e6"},  // 乌兹别克斯坦 巴林 伊朗 伊拉克 约旦
        {"\u6c99\u7279\u963f\u62c9\u4f2f","\u5361\u5854\u5c14","\u53d9\u5229\u4e9a","\u963f\u62c9\u4f2f\u8054\u5408\u914b\u957f\u56fd","\u4e5f\u95e8"}  // 沙特阿拉伯 卡塔尔 叙利亚 阿拉伯联合酋长国 也门
    };

    // ===== Static init methods =====

    static short[] initSineTable() {
        short[] table = new short[91];
        table[ 1] =  175; table[ 2] =  349; table[ 3] =  523;
        table[ 4] =  698; table[ 5] =  872; table[ 6] = 1045;
        table[ 7] = 1219; table[ 8] = 1392; table[ 9] = 1564;
        table[10] = 1736; table[11] = 1908; table[12] = 2079;
        table[13] = 2250; table[14] = 2419; table[15] = 2588;
        table[16] = 2756; table[17] = 2924; table[18] = 3090;
        table[19] = 3256; table[20] = 3420; table[21] = 3584;
        table[22] = 3746; table[23] = 3907; table[24] = 4067;
        table[25] = 4226; table[26] = 4384; table[27] = 4540;
        table[28] = 4695; table[29] = 4848; table[30] = 5000;
        table[31] = 5150; table[32] = 5299; table[33] = 5446;
        table[34] = 5592; table[35] = 5736; table[36] = 5878;
        table[37] = 6018; table[38] = 6157; table[39] = 6293;
        table[40] = 6428; table[41] = 6561; table[42] = 6691;
        table[43] = 6820; table[44] = 6947; table[45] = 7071;
        table[46] = 7193; table[47] = 7314; table[48] = 7431;
        table[49] = 7547; table[50] = 7660; table[51] = 7771;
        table[52] = 7880; table[53] = 7986; table[54] = 8090;
        table[55] = 8192; table[56] = 8290; table[57] = 8387;
        table[58] = 8480; table[59] = 8572; table[60] = 8660;
        table[61] = 8746; table[62] = 8829; table[63] = 8910;
        table[64] = 8988; table[65] = 9063; table[66] = 9135;
        table[67] = 9205; table[68] = 9272; table[69] = 9336;
        table[70] = 9397; table[71] = 9455; table[72] = 9511;
        table[73] = 9563; table[74] = 9613; table[75] = 9659;
        table[76] = 9703; table[77] = 9744; table[78] = 9781;
        table[79] = 9816; table[80] = 9848; table[81] = 9877;
        table[82] = 9903; table[83] = 9925; table[84] = 9945;
        table[85] = 9962; table[86] = 9976; table[87] = 9986;
        table[88] = 9994; table[89] = 9998; table[90] = 10000;
        return table;
    }

    static int[][] initChannelTable() {
        int[][] rows = new int[17][];
        rows[ 0] = new int[]{ 3, 14600, 0, 0 };
        rows[ 1] = new int[]{ 3,  5600, 0, 0 };
        rows[ 2] = new int[]{ 0,  2341, 0, 0 };
        rows[ 3] = new int[]{ 1,    90, 0, 0 };
        rows[ 4] = new int[]{ 0,  2341, 0, 0 };
        rows[ 5] = new int[]{ 0,  2120, 0, 0 };
        rows[ 6] = new int[]{ 0,  1552, 0, 0 };
        rows[ 7] = new int[]{ 0,  2332, 0, 0 };
        rows[ 8] = new int[]{ 4,   695, 0, 0 };
        rows[ 9] = new int[]{ 3,  2341, 0, 0 };
        rows[10] = new int[]{ 3,  6850, 0, 0 };
        rows[11] = new int[]{ 4,  1857, 0, 0 };
        rows[12] = new int[]{ 2,  1000, 0, 0 };
        rows[13] = new int[]{ 2,  1000, 0, 0 };
        rows[14] = new int[]{ 1,   100, 0, 0 };
        rows[15] = new int[]{ 2,  1000, 0, 0 };
        rows[16] = new int[]{ 2,  1000, 0, 0 };
        return rows;
    }

    static int[][] initChannelTable2() {
        int[][] rows2 = new int[16][];
        rows2[ 0] = new int[]{ 3, 13000, 0, 0 };
        rows2[ 1] = new int[]{ 3,  5000, 0, 0 };
        rows2[ 2] = new int[]{ 1,    90, 0, 0 };
        rows2[ 3] = new int[]{ 0,  9999, 0, 0 };
        rows2[ 4] = new int[]{ 0,  5084, 0, 0 };
        rows2[ 5] = new int[]{ 0,  1484, 0, 0 };
        rows2[ 6] = new int[]{ 0,     0, 0, 0 };
        rows2[ 7] = new int[]{ 0,     0, 0, 0 };
        rows2[ 8] = new int[]{ 3,  2341, 0, 0 };
        rows2[ 9] = new int[]{ 3,  6600, 0, 0 };
        rows2[10] = new int[]{ 0,     0, 0, 0 };
        rows2[11] = new int[]{ 0,     0, 0, 0 };
        rows2[12] = new int[]{ 0,     0, 0, 0 };
        rows2[13] = new int[]{ 1,   100, 0, 0 };
        rows2[14] = new int[]{ 0,     0, 0, 0 };
        rows2[15] = new int[]{ 2,  1000, 0, 0 };
        return rows2;
    }

    static int[] initOffsets() {
        int[] offsets = new int[34];
        offsets[26] = 150;
        offsets[28] = 150;
        offsets[30] = 150;
        offsets[32] = 150;
        return offsets;
    }
}
