/*
 * Converts bytes to and from text over a 32-character alphabet, working through strings of bits.
 * encode turns bytes into a '0'/'1' string with Base2.encode, zero-pads it to a multiple of five
 * bits and maps each five-bit group through ENCODE_TABLE. decode maps each character back through
 * DECODE_TABLE to five bits, checks that the bits left over after the last whole byte are zero,
 * and passes the remaining bits to Base2.decode. The alphabet has no 0, 1, L or O, decode also
 * accepts lowercase letters, and no '=' padding characters are written, so output length depends
 * only on input length.
 */
package com.ralbetix.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Base32 {

    /**
     * Bits carried by each encoded character; 2 to the power 5 gives the 32 entries of
     * ENCODE_TABLE.
     */
    private static final int KBits = 5;
    /**
     * Charset for encodeToBytes; encoded output holds only ASCII letters and digits.
     */
    private static final String KCharset = "US-ASCII";

    /**
     * The index is a five-bit value: A to K are 0 to 10, M and N are 11 and 12, P to Z are 13 to
     * 23, and the digits 2 to 9 are 24 to 31.
     */
    private static final char[] ENCODE_TABLE =
            {
                    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'M', 'N', 'P', 'Q',
                    'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '2', '3', '4', '5', '6', '7',
                    '8', '9'
            };

    /**
     * Maps a character code below 0x100 to its 5-bit value; a lowercase letter has the value of its
     * uppercase form. The entry -1 marks a character that decode rejects. All 256 entries are set
     * explicitly below, so changing the alphabet means editing an existing entry, not adding one.
     */
    private static final int[] DECODE_TABLE = new int[0x100];

    static {
        // Control characters, the space and punctuation below the digits are all rejected.
        DECODE_TABLE['\0'] = -1;
        DECODE_TABLE['\1'] = -1;
        DECODE_TABLE['\2'] = -1;
        DECODE_TABLE['\3'] = -1;
        DECODE_TABLE['\4'] = -1;
        DECODE_TABLE['\5'] = -1;
        DECODE_TABLE['\6'] = -1;
        DECODE_TABLE['\7'] = -1;
        DECODE_TABLE['\10'] = -1;
        DECODE_TABLE['\11'] = -1;
        DECODE_TABLE['\12'] = -1;
        DECODE_TABLE['\13'] = -1;
        DECODE_TABLE['\14'] = -1;
        DECODE_TABLE['\15'] = -1;
        DECODE_TABLE['\16'] = -1;
        DECODE_TABLE['\17'] = -1;
        DECODE_TABLE['\20'] = -1;
        DECODE_TABLE['\21'] = -1;
        DECODE_TABLE['\22'] = -1;
        DECODE_TABLE['\23'] = -1;
        DECODE_TABLE['\24'] = -1;
        DECODE_TABLE['\25'] = -1;
        DECODE_TABLE['\26'] = -1;
        DECODE_TABLE['\27'] = -1;
        DECODE_TABLE['\30'] = -1;
        DECODE_TABLE['\31'] = -1;
        DECODE_TABLE['\32'] = -1;
        DECODE_TABLE['\33'] = -1;
        DECODE_TABLE['\34'] = -1;
        DECODE_TABLE['\35'] = -1;
        DECODE_TABLE['\36'] = -1;
        DECODE_TABLE['\37'] = -1;
        DECODE_TABLE[' '] = -1;
        DECODE_TABLE['!'] = -1;
        DECODE_TABLE['"'] = -1;
        DECODE_TABLE['#'] = -1;
        DECODE_TABLE['$'] = -1;
        DECODE_TABLE['%'] = -1;
        DECODE_TABLE['&'] = -1;
        DECODE_TABLE['\''] = -1;
        DECODE_TABLE['('] = -1;
        DECODE_TABLE[')'] = -1;
        DECODE_TABLE['*'] = -1;
        DECODE_TABLE['+'] = -1;
        DECODE_TABLE[','] = -1;
        DECODE_TABLE['-'] = -1;
        DECODE_TABLE['.'] = -1;
        DECODE_TABLE['/'] = -1;
        // '0' and '1' are not in ENCODE_TABLE, so decode rejects them instead of reading them as
        // letters.
        DECODE_TABLE['0'] = -1;
        DECODE_TABLE['1'] = -1;
        // Digits '2' to '9' take values 24 to 31, the same positions they hold in ENCODE_TABLE.
        DECODE_TABLE['2'] = 0x18;
        DECODE_TABLE['3'] = 0x19;
        DECODE_TABLE['4'] = 0x1a;
        DECODE_TABLE['5'] = 0x1b;
        DECODE_TABLE['6'] = 0x1c;
        DECODE_TABLE['7'] = 0x1d;
        DECODE_TABLE['8'] = 0x1e;
        DECODE_TABLE['9'] = 0x1f;
        DECODE_TABLE[':'] = -1;
        DECODE_TABLE[';'] = -1;
        DECODE_TABLE['<'] = -1;
        DECODE_TABLE['='] = -1;
        DECODE_TABLE['>'] = -1;
        DECODE_TABLE['?'] = -1;
        DECODE_TABLE['@'] = -1;
        // Each uppercase letter maps to its ENCODE_TABLE index; every entry must stay equal to
        // that index or decode no longer inverts encode.
        DECODE_TABLE['A'] = 0x0;
        DECODE_TABLE['B'] = 0x1;
        DECODE_TABLE['C'] = 0x2;
        DECODE_TABLE['D'] = 0x3;
        DECODE_TABLE['E'] = 0x4;
        DECODE_TABLE['F'] = 0x5;
        DECODE_TABLE['G'] = 0x6;
        DECODE_TABLE['H'] = 0x7;
        DECODE_TABLE['I'] = 0x8;
        DECODE_TABLE['J'] = 0x9;
        DECODE_TABLE['K'] = 0xa;
        // L and O are absent from ENCODE_TABLE and rejected; letters after L sit one place lower,
        // and letters after O two places lower, than in the plain alphabet.
        DECODE_TABLE['L'] = -1;
        DECODE_TABLE['M'] = 0xb;
        DECODE_TABLE['N'] = 0xc;
        DECODE_TABLE['O'] = -1;
        DECODE_TABLE['P'] = 0xd;
        DECODE_TABLE['Q'] = 0xe;
        DECODE_TABLE['R'] = 0xf;
        DECODE_TABLE['S'] = 0x10;
        DECODE_TABLE['T'] = 0x11;
        DECODE_TABLE['U'] = 0x12;
        DECODE_TABLE['V'] = 0x13;
        DECODE_TABLE['W'] = 0x14;
        DECODE_TABLE['X'] = 0x15;
        DECODE_TABLE['Y'] = 0x16;
        DECODE_TABLE['Z'] = 0x17;
        DECODE_TABLE['['] = -1;
        DECODE_TABLE['\\'] = -1;
        DECODE_TABLE[']'] = -1;
        DECODE_TABLE['^'] = -1;
        DECODE_TABLE['_'] = -1;
        DECODE_TABLE['`'] = -1;
        // Lowercase mirrors uppercase, so decode accepts either case although encode only emits
        // uppercase.
        DECODE_TABLE['a'] = 0x0;
        DECODE_TABLE['b'] = 0x1;
        DECODE_TABLE['c'] = 0x2;
        DECODE_TABLE['d'] = 0x3;
        DECODE_TABLE['e'] = 0x4;
        DECODE_TABLE['f'] = 0x5;
        DECODE_TABLE['g'] = 0x6;
        DECODE_TABLE['h'] = 0x7;
        DECODE_TABLE['i'] = 0x8;
        DECODE_TABLE['j'] = 0x9;
        DECODE_TABLE['k'] = 0xa;
        DECODE_TABLE['l'] = -1;
        DECODE_TABLE['m'] = 0xb;
        DECODE_TABLE['n'] = 0xc;
        DECODE_TABLE['o'] = -1;
        DECODE_TABLE['p'] = 0xd;
        DECODE_TABLE['q'] = 0xe;
        DECODE_TABLE['r'] = 0xf;
        DECODE_TABLE['s'] = 0x10;
        DECODE_TABLE['t'] = 0x11;
        DECODE_TABLE['u'] = 0x12;
        DECODE_TABLE['v'] = 0x13;
        DECODE_TABLE['w'] = 0x14;
        DECODE_TABLE['x'] = 0x15;
        DECODE_TABLE['y'] = 0x16;
        DECODE_TABLE['z'] = 0x17;
        DECODE_TABLE['{'] = -1;
        DECODE_TABLE['|'] = -1;
        DECODE_TABLE['}'] = -1;
        DECODE_TABLE['~'] = -1;
        // DEL and every code from 0x80 to 0xFF are rejected.
        DECODE_TABLE['\177'] = -1;
        DECODE_TABLE['\200'] = -1;
        DECODE_TABLE['\201'] = -1;
        DECODE_TABLE['\202'] = -1;
        DECODE_TABLE['\203'] = -1;
        DECODE_TABLE['\204'] = -1;
        DECODE_TABLE['\205'] = -1;
        DECODE_TABLE['\206'] = -1;
        DECODE_TABLE['\207'] = -1;
        DECODE_TABLE['\210'] = -1;
        DECODE_TABLE['\211'] = -1;
        DECODE_TABLE['\212'] = -1;
        DECODE_TABLE['\213'] = -1;
        DECODE_TABLE['\214'] = -1;
        DECODE_TABLE['\215'] = -1;
        DECODE_TABLE['\216'] = -1;
        DECODE_TABLE['\217'] = -1;
        DECODE_TABLE['\220'] = -1;
        DECODE_TABLE['\221'] = -1;
        DECODE_TABLE['\222'] = -1;
        DECODE_TABLE['\223'] = -1;
        DECODE_TABLE['\224'] = -1;
        DECODE_TABLE['\225'] = -1;
        DECODE_TABLE['\226'] = -1;
        DECODE_TABLE['\227'] = -1;
        DECODE_TABLE['\230'] = -1;
        DECODE_TABLE['\231'] = -1;
        DECODE_TABLE['\232'] = -1;
        DECODE_TABLE['\233'] = -1;
        DECODE_TABLE['\234'] = -1;
        DECODE_TABLE['\235'] = -1;
        DECODE_TABLE['\236'] = -1;
        DECODE_TABLE['\237'] = -1;
        DECODE_TABLE['\240'] = -1;
        DECODE_TABLE['\241'] = -1;
        DECODE_TABLE['\242'] = -1;
        DECODE_TABLE['\243'] = -1;
        DECODE_TABLE['\244'] = -1;
        DECODE_TABLE['\245'] = -1;
        DECODE_TABLE['\246'] = -1;
        DECODE_TABLE['\247'] = -1;
        DECODE_TABLE['\250'] = -1;
        DECODE_TABLE['\251'] = -1;
        DECODE_TABLE['\252'] = -1;
        DECODE_TABLE['\253'] = -1;
        DECODE_TABLE['\254'] = -1;
        DECODE_TABLE['\255'] = -1;
        DECODE_TABLE['\256'] = -1;
        DECODE_TABLE['\257'] = -1;
        DECODE_TABLE['\260'] = -1;
        DECODE_TABLE['\261'] = -1;
        DECODE_TABLE['\262'] = -1;
        DECODE_TABLE['\263'] = -1;
        DECODE_TABLE['\264'] = -1;
        DECODE_TABLE['\265'] = -1;
        DECODE_TABLE['\266'] = -1;
        DECODE_TABLE['\267'] = -1;
        DECODE_TABLE['\270'] = -1;
        DECODE_TABLE['\271'] = -1;
        DECODE_TABLE['\272'] = -1;
        DECODE_TABLE['\273'] = -1;
        DECODE_TABLE['\274'] = -1;
        DECODE_TABLE['\275'] = -1;
        DECODE_TABLE['\276'] = -1;
        DECODE_TABLE['\277'] = -1;
        DECODE_TABLE['\300'] = -1;
        DECODE_TABLE['\301'] = -1;
        DECODE_TABLE['\302'] = -1;
        DECODE_TABLE['\303'] = -1;
        DECODE_TABLE['\304'] = -1;
        DECODE_TABLE['\305'] = -1;
        DECODE_TABLE['\306'] = -1;
        DECODE_TABLE['\307'] = -1;
        DECODE_TABLE['\310'] = -1;
        DECODE_TABLE['\311'] = -1;
        DECODE_TABLE['\312'] = -1;
        DECODE_TABLE['\313'] = -1;
        DECODE_TABLE['\314'] = -1;
        DECODE_TABLE['\315'] = -1;
        DECODE_TABLE['\316'] = -1;
        DECODE_TABLE['\317'] = -1;
        DECODE_TABLE['\320'] = -1;
        DECODE_TABLE['\321'] = -1;
        DECODE_TABLE['\322'] = -1;
        DECODE_TABLE['\323'] = -1;
        DECODE_TABLE['\324'] = -1;
        DECODE_TABLE['\325'] = -1;
        DECODE_TABLE['\326'] = -1;
        DECODE_TABLE['\327'] = -1;
        DECODE_TABLE['\330'] = -1;
        DECODE_TABLE['\331'] = -1;
        DECODE_TABLE['\332'] = -1;
        DECODE_TABLE['\333'] = -1;
        DECODE_TABLE['\334'] = -1;
        DECODE_TABLE['\335'] = -1;
        DECODE_TABLE['\336'] = -1;
        DECODE_TABLE['\337'] = -1;
        DECODE_TABLE['\340'] = -1;
        DECODE_TABLE['\341'] = -1;
        DECODE_TABLE['\342'] = -1;
        DECODE_TABLE['\343'] = -1;
        DECODE_TABLE['\344'] = -1;
        DECODE_TABLE['\345'] = -1;
        DECODE_TABLE['\346'] = -1;
        DECODE_TABLE['\347'] = -1;
        DECODE_TABLE['\350'] = -1;
        DECODE_TABLE['\351'] = -1;
        DECODE_TABLE['\352'] = -1;
        DECODE_TABLE['\353'] = -1;
        DECODE_TABLE['\354'] = -1;
        DECODE_TABLE['\355'] = -1;
        DECODE_TABLE['\356'] = -1;
        DECODE_TABLE['\357'] = -1;
        DECODE_TABLE['\360'] = -1;
        DECODE_TABLE['\361'] = -1;
        DECODE_TABLE['\362'] = -1;
        DECODE_TABLE['\363'] = -1;
        DECODE_TABLE['\364'] = -1;
        DECODE_TABLE['\365'] = -1;
        DECODE_TABLE['\366'] = -1;
        DECODE_TABLE['\367'] = -1;
        DECODE_TABLE['\370'] = -1;
        DECODE_TABLE['\371'] = -1;
        DECODE_TABLE['\372'] = -1;
        DECODE_TABLE['\373'] = -1;
        DECODE_TABLE['\374'] = -1;
        DECODE_TABLE['\375'] = -1;
        DECODE_TABLE['\376'] = -1;
        DECODE_TABLE['\377'] = -1;
    }

    /**
     * One byte 0xFF becomes "11111111", padded to "1111111111", split into 11111 (31, '9') and
     * 11100 (28, '6'), giving "96"; an empty or null array gives "".
     */
    public static String encode(byte[] aSource) {
        String binaryString = Base2.encode(aSource);

        return doEncode(binaryString);
    }

    /**
     * US-ASCII is a standard charset on every Java platform, so the AssertionError marks a case
     * that cannot happen.
     */
    public static byte[] encodeToBytes(byte[] aSource) {
        String encoded = encode(aSource);
        try {
            return encoded.getBytes(KCharset);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Takes a '0'/'1' string of any length and returns one character per five bits, rounding the
     * last group up.
     */
    private static String doEncode(String aBinaryString) {
        int binaryLength = aBinaryString.length();

        // padding to 5
        if(binaryLength % KBits != 0) {
            // Two bytes give 16 bits; 16 % 5 is 1, so four zeros are appended, making 20 bits and
            // four characters.
            StringBuilder paddingBuilder = new StringBuilder(aBinaryString);
            // if not enough than pad it to 5
            int paddingLength = KBits - binaryLength % KBits;
            for (int i = 0; i < paddingLength; i++) {
                paddingBuilder.append('0');
            }
            aBinaryString = paddingBuilder.toString();

        }

        // Only a starting capacity; the builder grows if needed.
        StringBuilder strBuilder = new StringBuilder(aBinaryString.length()/KBits + 1);
        int itemIndex = 0;
        while(itemIndex < aBinaryString.length()) {
            // Each slice is exactly five characters because of the padding above; "11100" parses
            // to 28, which is always a valid index below 32.
            int alphabetIndex = Integer.valueOf(aBinaryString.substring(itemIndex, itemIndex + KBits), 2);

            strBuilder.append(ENCODE_TABLE[alphabetIndex]);

            itemIndex += KBits;
        }

        return strBuilder.toString();
    }

    /**
     * Decoding "96" yields 11111 and 11100, ten bits in all; the last two are zero and dropped,
     * and "11111111" becomes the single byte 0xFF. An empty string passes every check and yields
     * an empty array.
     */
    public static byte[] decode(String aSource) throws IOException {
        // Encoded lengths for 0 to 4 bytes past a multiple of 5 bytes are 0, 2, 4, 5 and 7
        // characters past a multiple of 8. A remainder of 1, 3 or 6 can't come from encode, so it is
        // rejected here.
        if(aSource.length() % 8 == 1 || aSource.length() % 8 == 3 || aSource.length() % 8 == 6) {
            throw new IOException("Invalid Base32 source length");
        }

        // Starting capacity of five bits for each input character.
        StringBuilder binBuilder = new StringBuilder(aSource.length() * KBits);

        for (int charIndex = 0; charIndex < aSource.length(); charIndex++) {
            // charAt gives a value from 0 to 0xFFFF, so any character at or above 0x100 fails the
            // bound test below.
            int tableIndex = aSource.charAt(charIndex);

            if(tableIndex < 0 || tableIndex >= DECODE_TABLE.length || DECODE_TABLE[tableIndex] == -1) {
                // The message holds the numeric character code, not the character itself.
                throw new IOException("Invalid character code: " + tableIndex);
            }

            int value = DECODE_TABLE[tableIndex];

            // toBinaryString drops leading zeros, so 2 gives "10" and 0 gives "0".
            String binValue = Integer.toBinaryString(value);

            // if less than 5
            if(binValue.length() < KBits) {
                // pad with leading zeros up to 5 bits
                int leadingZeros = KBits - binValue.length() % KBits;

                // Because binValue is shorter than five, leadingZeros equals five minus its
                // length: "10" gets three zeros and becomes "00010", and "0" gets four.
                for (int zeroIndex = 0; zeroIndex < leadingZeros; zeroIndex++) {
                    binBuilder.append('0');
                }
            }

            binBuilder.append(binValue);
        }

        // trailing bits that don't form a whole byte must be zero padding
        int padding = binBuilder.length() % 8;

        // Seven characters give 35 bits; 35 % 8 is 3, so the last three bits must be zero, and
        // four whole bytes remain.
        String paddingContent = binBuilder.substring(binBuilder.length()-padding);

        for (int i = 0; i < paddingContent.length(); i++) {
            if(paddingContent.charAt(i) != '0') {
                throw new IOException("Non-zero padding is found");

            }
        }

        // Removes the padding bits so Base2.decode receives a multiple of eight, which it requires
        // or it throws.
        binBuilder.setLength(binBuilder.length() - padding);

        // Base2.decode turns each eight-bit group into one byte, giving the original array that
        // encode started from.
        byte[] decodedString = Base2.decode(binBuilder.toString());

        return decodedString;
    }

    public static byte[] decode(byte[] aSource) throws IOException {

        // The bytes are read with the platform default charset, while encodeToBytes writes
        // US-ASCII; the same length and character checks then apply.
        return decode(new String(aSource));
    }
}
