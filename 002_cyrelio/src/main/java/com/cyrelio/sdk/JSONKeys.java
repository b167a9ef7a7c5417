/*
 * Collects field-name strings as public constants so that all callers share one spelling of each
 * key. The class holds no state.
 */
package com.cyrelio.sdk;

public class JSONKeys {

    public static class Client {
        /**
         * Values are matched exactly, case included. Changing a value changes the key text itself,
         * while renaming a constant does not.
         */
        public final static String CMD = "cmd";
        public final static String TRANSNUM = "transNum";
        public final static String ROLE = "role";
        public final static String NAME = "name";
        public final static String USERNAME = "userName";
        public final static String PWD = "pwd";
        public final static String READERTYPE = "readerType";
        public final static String READERMAC = "readerMac";
        public final static String READRESULT = "readResult";
        public final static String READERVERSION = "readerVersion";
        /**
         * The constant name and its value differ here: SOFTVERSION holds the text "softwareVersion".
         */
        public final static String SOFTVERSION = "softwareVersion";
        public final static String RESULTCODE = "resultCode";
        public final static String SESSIONTOKEN = "sessionToken";
        public final static String TO = "to";
        public final static String FROM = "from";
        public final static String MSG = "msg";
        public final static String TYPE = "type";
        public final static String CLIENTTOKEN = "clientToken";
        public final static String DEVICETOKEN = "deviceToken";
        public final static String DEVICEMAC = "deviceMac";
        public final static String RESULT = "result";
        public final static String SAMVID = "samvID";
        public final static String DATA = "data";
        /**
         * The constant is named CRADNAME but its text is "cardName". Keep the value as it is if the
         * constant is renamed.
         */
        public final static String CRADNAME = "cardName";
        public final static String CARDNUM = "cardNum";
        public final static String CARDADDRESS = "cardAddress";
        public final static String UUID = "uuid";
        public final static String DN = "dn";
        public final static String AUTHORITY = "authority";
        public final static String ETHNICITY = "ethnicity";
        public final static String PERIOD = "period";
        public final static String SEX = "sex";
        public final static String BIRTH = "birth";
        public final static String NFCSIGNATURE = "nfcSignature";
        public final static String TIMETAG = "timeTag";
        public final static String IMAGEBASE64 = "imageBase64";
        public final static String TIMESTAMP = "timestamp";
        public final static String PROCID = "procId";
        public final static String CONTENTSIGN = "contentSign";
        public final static String PHOTOSIGN = "photoSign";
        public final static String CONTENTSIGNFIELDS = "contentSignFields";
        public final static String PHOTOSIGNFIELDS = "photoSignFields";
        public final static String READERID = "readerId";

        public final static String ENCRYPTSIGN = "encryptSign";

        public final static String CONTENTINFO = "contentInfo";
        public final static String PICTUREINFO = "pictureInfo";

        /**
         * These values are all lower-case, and read_log uses an underscore, unlike the camelCase keys
         * above.
         */
        public final static String CONTROL = "control";
        public final static String PARSE = "parse";
        public final static String CATCH = "catch";
        public final static String DELAY = "delay";
        public final static String READ_LOG = "read_log";
        public final static String PARSED = "parsed";

        public final static String ADDRESS = "address";
        public final static String CARDTYPE = "cardType";
        public final static String NATIONCODE = "nationCode";
        /**
         * SEXCODE and NATIONCODE sit beside SEX, ETHNICITY and NATION. Each constant is a separate key
         * text, so use the one the reading side expects.
         */
        public final static String SEXCODE = "sexCode";
        public final static String BIRTHDAY = "birthday";
        public final static String NATION = "nation";
        public final static String EFFECTDATE = "effectDate";
        public final static String EXPIREDATE = "expireDate";
        public final static String PASSNUM = "passNum";
        /**
         * ENGLISTHNAME is only the constant name; the key text is "englishName".
         */
        public final static String ENGLISTHNAME = "englishName";
        public final static String SIGNCOUNT = "signCount";
        /**
         * These three values break the camelCase pattern: caiji_key and factory_id use underscores,
         * and Device_id starts with a capital. They must be copied exactly.
         */
        public final static String CAIJIKEY = "caiji_key";
        public final static String DEVICEID = "Device_id";
        public final static String FACTORYID = "factory_id";

        public final static String READUUID = "readUUID";

        public final static String CLOUDREADCERT = "cloudReadCert";
        public final static String SERIALNUMBER = "serialNumber";

        /**
         * The modifiers here are written in the order static final, which makes no difference to the
         * value.
         */
        public static final String KEEPPARAM = "keepParam";
    }
}
