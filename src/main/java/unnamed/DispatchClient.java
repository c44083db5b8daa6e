/*
 * Builds dispatcher request URLs, fetches rendered images and mod or skin lists over HTTP, and
 * keeps mods, skins, spots and the last view in record stores. All methods share static state: the
 * latest connection, the server-supplied position token, the mod and skin counts, and the screen
 * settings given to setScreen. Every network call goes through open, which checks a status line
 * before any payload is read. loadImage then updates position, and later URL builders, saveSpot
 * and saveLast reuse it. Lists are cached in the same layout the server sends, so readList parses
 * both sources.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Communicates with the render server and keeps the local record store caches.
 */
public final class DispatchClient {
    
    /**
     * Holds only the connection most recently opened by open; each caller closes it after reading
     * its payload.
     */
    public static HttpConnection connection;
    /**
     * Opaque token taken from the last image answer, the last-view record or a spot; it is sent as
     * pos and saved with spots. null leaves pos out.
     */
    public static String position;
    /**
     * Updated from image headers and list answers, and stored alongside each cached list.
     */
    public static int modCount, skinCount;
    /**
     * Filled in by setScreen; buildBaseUrl drops disp when the mode is null or blank, and it omits
     * both w and h while screenWidth is 0.
     */
    public static String dispatchMode;
    public static int screenWidth, screenHeight;
    
    public static void setScreen(String mode, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        dispatchMode = mode;
    }
    
    /**
     * Opens a DataInputStream to the specified URL. A String is read from the
     * stream to determine success or failure. If the String does not start
     * with "ok", the stream and the connection are closed and an Exception is thrown. If the
     * String begins with "!", it is stripped off of the String, and the
     * remainder of the String will be used as the error message of the
     * Exception. For any other String, or none, a generic error message is used.
     */
    public static InputStream open(String url) throws Exception {
        DataInputStream diStream = null;
        String message = "Unable to connect to server";
        try {
            connection = (HttpConnection)Connector.open(url, Connector.READ, true);
            diStream = connection.openDataInputStream();
            message =  readLine(diStream);
        } catch (Exception e) {
            throw new Exception(message);
        }
        // A null line means the stream ended before any status arrived. For example, '!Bad mod'
        // throws with the message 'Bad mod', while 'okay' passes because only the 'ok' prefix is
        // checked.
        if (message == null || !message.startsWith("ok")) {
            diStream.close();
            connection.close();
            if (message != null && message.startsWith("!")) {
                throw new Exception(message.substring(1, message.length()));
            } else {
                throw new Exception("Unable to connect to server");
            }
        }
        // The stream is positioned just past the status line and is still backed by connection;
        // the caller must close both.
        return diStream;
    }
    
    public static Image loadImage(String url) throws Exception {
        DataInputStream diStream = (DataInputStream)open(url);
        try {
            // The answer continues with a position line, then ints for the mod count, the skin
            // count and the image length, then that many image bytes. These shared fields are
            // overwritten as they are read, so a failure later on still leaves the new position in
            // place.
            position = readLine(diStream);
            modCount = diStream.readInt();
            skinCount = diStream.readInt();
            int length = diStream.readInt();
            byte[] data = readBytes(diStream, length);
            diStream.close();
            connection.close();
            return Image.createImage(data, 0, length);
        } catch (Exception e) {
            // A broken answer leaves the stream and connection open; closing them twice does nothing.
            try { diStream.close(); } catch (Exception closeError) {}
            try { connection.close(); } catch (Exception closeError) {}
            throw new Exception("Unable to connect to server");
        }
    }
    
    private static byte[] readBytes(DataInputStream diStream, int length) throws IOException {
        if (length < 0) {
            throw new IOException();
        }
        ByteArrayOutputStream baStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int remaining = length;
        // read may return fewer bytes than requested, so the loop asks for at most 1024 bytes each
        // time until length bytes have arrived. For example, 2500 bytes can arrive as reads of
        // 1024, 1024 and 452; an early end of stream throws EOFException.
        while (remaining > 0) {
            int read = diStream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read == -1) {
                throw new EOFException();
            }
            baStream.write(buffer, 0, read);
            remaining -= read;
        }
        return baStream.toByteArray();
    }
    
    /**
     * Builds the common part of a dispatcher request URL.
     */
    private static StringBuffer buildBaseUrl(String mod, String skin) {
        StringBuffer urlBuilder = new StringBuffer("http://render.example:8080/Dispatcher?ver=midp1.2");
        appendParam(urlBuilder, "disp", dispatchMode);
        // Height is sent only together with a nonzero width; a height set on its own is ignored.
        if (screenWidth != 0) {
            appendParam(urlBuilder, "w", screenWidth + "");
            appendParam(urlBuilder, "h", screenHeight + "");
        }
        // readList turns '+' into spaces, so names chosen from a list are converted back here
        // before sending.
        if (mod != null) {
            appendParam(urlBuilder, "mod", mod.replace(' ', '+'));
        }
        if (skin != null) {
            appendParam(urlBuilder, "skin", skin.replace(' ', '+'));
        }
        if (position != null) {
            appendParam(urlBuilder, "pos", position);
        }
        return urlBuilder;
    }
    
    /**
     * Values are trimmed, and null or blank values are skipped, so a parameter never appears
     * empty; no other URL escaping is done.
     */
    private static void appendParam(StringBuffer urlBuilder, String key, String value) {
        if (value == null) {
            return;
        }
        value = value.trim();
        if (value.equals("")) {
            return;
        }
        urlBuilder.append('&').append(key).append('=').append(value);
    }
    
    public static String renderUrl(String mod, String skin, boolean resetPosition) {
        if (resetPosition) {
            // Clearing position means this request carries no pos parameter and later requests
            // lose it as well.
            position = null;
        }
        StringBuffer urlBuilder = buildBaseUrl(mod, skin);
        urlBuilder.append("&func=rndr");
        return urlBuilder.toString();
    }
    
    public static String renderOutBoxUrl(String mod, String skin, int x, int y) {
        StringBuffer urlBuilder = buildBaseUrl(mod, skin);
        urlBuilder.append("&func=rndr.out");
        // Sent as 'x|y'; for example, x 10 and y 20 give box=10|20.
        appendParam(urlBuilder, "box", new StringBuffer().append(x).append('|').append(y).toString());
        return urlBuilder.toString();
    }
    
    public static String renderInBoxUrl(String mod, String skin, int left, int top, int right, int bottom) {
        StringBuffer urlBuilder = buildBaseUrl(mod, skin);
        urlBuilder.append("&func=rndr.in");
        // Sent as left|top|right|bottom; for example, box=0|0|40|30.
        appendParam(urlBuilder, "box", new StringBuffer().append(left).append('|').append(top).append('|').append(right).append('|').append(bottom).toString());
        return urlBuilder.toString();
    }
    
    public static String renderMoveUrl(String mod, String skin, String direction) {
        StringBuffer urlBuilder = buildBaseUrl(mod, skin);
        urlBuilder.append("&func=rndr.mov");
        appendParam(urlBuilder, "dir", direction);
        return urlBuilder.toString();
    }
    
    public static String renderSpotUrl(Spot spot) {
        // Overwrites the shared position with the spot's, then passes false so renderUrl keeps it.
        position = spot.position;
        return renderUrl(spot.mod, spot.skin, false);
    }
    
    public static void sendMessage(String mod, String skin, String from, String to) throws Exception {
        StringBuffer urlBuilder = buildBaseUrl(mod, skin);
        urlBuilder.append("&func=send");
        // Unlike appendParam, from and to are neither trimmed nor skipped when blank, and a null
        // value throws at replace.
        urlBuilder.append("&from=").append(from.replace(' ', '+'));
        urlBuilder.append("&to=").append(to.replace(' ', '+'));
        // Only the status check matters here; the rest of the answer is dropped when the stream is
        // closed.
        InputStream inStream = open(urlBuilder.toString());
        try {
            inStream.close();
            connection.close();
        } catch (Exception e) {
            throw new Exception("Unable to connect to server");
        }
    }
    
    public static String[] listMods() throws Exception {
        DataInputStream diStream = (DataInputStream)open("http://render.example:8080/Dispatcher?ver=midp1.2&func=list.mod");
        String[] list;
        try {
            list = readList(diStream, true);
        } finally {
            diStream.close();
            connection.close();
        }
        // modCount was just set by readList from the first int of the answer.
        cacheList("mods", list, modCount);
        return list;
    }
    
    public static String[] listSkins() throws Exception {
        DataInputStream diStream = (DataInputStream)open("http://render.example:8080/Dispatcher?ver=midp1.2&func=list.skin");
        String[] list;
        try {
            list = readList(diStream, false);
        } finally {
            diStream.close();
            connection.close();
        }
        cacheList("skins", list, skinCount);
        return list;
    }
    
    /**
     * Expects an int count stored into modCount or skinCount, an int number of lines, then that
     * many newline-terminated names using '+' for spaces. cacheList writes exactly this layout.
     */
    private static String[] readList(DataInputStream diStream, boolean isMod) throws IOException {
        int count = diStream.readInt();
        if (isMod) {
            modCount = count;
        } else {
            skinCount = count;
        }
        count = diStream.readInt();
        if (count < 0) {
            throw new IOException();
        }
        Vector items = new Vector();
        for (int i = 0; i < count; i++) {
            String line = readLine(diStream);
            // Fewer lines than announced is treated as a truncated answer.
            if (line == null) {
                throw new EOFException();
            }
            items.addElement(line.replace('+', ' '));
        }
        String[] list = new String[items.size()];
        items.copyInto(list);
        return list;
    }
    
    public static String[] loadCachedList(boolean isMod) {
        RecordStore recordStore = null;
        try {
            // Reads record 1 of the mods or skins store and refreshes the matching count. The
            // result is null when the store is missing, empty or unreadable.
            recordStore = RecordStore.openRecordStore((isMod ? "mods" : "skins"), false);
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return null;
            }
            DataInputStream diStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            String[] list = readList(diStream, isMod);
            recordStore.closeRecordStore();
            return list;
        } catch (Exception e) {}
        return null;
    }
    
    public static void cacheList(String name, String[] list, int count) {
        // Deleting the store first keeps its single record at id 1, where loadCachedList reads it;
        // deleting a store that does not exist throws, and that is ignored.
        try { RecordStore.deleteRecordStore(name); } catch (Exception e) {}
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            final DataOutputStream doStream = new DataOutputStream(baStream);
            doStream.writeInt(count);
            int length = list.length;
            doStream.writeInt(length);
            for (int i = 0; i < length; i++) {
                // Each name is written with '+' for spaces and a '\n' terminator, matching
                // readList; getBytes uses the platform default encoding.
                baStream.write((list[i].replace(' ', '+') + '\n').getBytes());
            }
            byte[] data = baStream.toByteArray();
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }
    
    /**
     * Loads all saved spots, or null if there are none.
     */
    public static Spot[] loadSpots() throws Exception {
        RecordStore recordStore;
        try {
            // A missing or empty spots store yields null rather than an error.
            recordStore = RecordStore.openRecordStore("spots", false);
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        try {
            int count = recordStore.getNumRecords();
            Spot[] spots = new Spot[count];
            // Two identical enumerations are used, one for record bytes and one for ids. Pairing
            // them assumes both walk the store in the same order; each Spot keeps its id so that
            // deleteSpot can remove it.
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
            RecordEnumeration recordIds = recordStore.enumerateRecords(null, null, false);
            for (int i = 0; i < count; i++) {
                spots[i] = new Spot(new String(records.nextRecord()), recordIds.nextRecordId());
            }
            records.destroy();
            recordIds.destroy();
            recordStore.closeRecordStore();
            return spots;
        } catch (Exception e) {
            throw new Exception("Error while reading spots");
        }
    }
    
    /**
     * Saves a spot at the current position.
     */
    public static void saveSpot(String name, String mod, String skin) throws Exception {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("spots", true);
            // Fields are name, mod, position and skin separated by '\n', in the order Spot reads
            // them; a null value is stored as the text 'null'.
            byte[] data = (name + '\n' + mod + '\n' + position + '\n' + skin).getBytes();
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            throw new Exception("Could not save spot");
        }
    }
    
    /**
     * id is the record id carried by a Spot returned from loadSpots.
     */
    public static void deleteSpot(int id) throws Exception {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("spots", false);
            recordStore.deleteRecord(id);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            throw new Exception("Could not delete spot");
        }
    }
    
    /**
     * Load last mod and skin loaded on the phone.
     */
    public static String[] loadLast() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("last", false);
            String last = new String(rs.getRecord(1));
            String mod, skin;
            int firstBreak, secondBreak;
            // The record holds position, mod and skin separated by '\n', as saveLast writes them.
            // A missing newline gives indexOf -1, substring throws, and the result becomes null.
            position = last.substring(0, firstBreak = last.indexOf('\n'));
            mod = last.substring(firstBreak + 1, secondBreak = last.indexOf('\n', firstBreak + 1));
            skin = last.substring(secondBreak + 1, last.length());
            rs.closeRecordStore();
            return new String[] {mod, skin};
        } catch (Exception e) {
            // An open store could not be deleted, so saveLast would leave the broken record first.
            try { rs.closeRecordStore(); } catch (Exception closeError) {}
        }
        return null;
    }
    
    public static void saveLast(String mod, String skin) throws Exception {
        RecordStore rs = null;
        try {
            // Deleting first keeps the single record at id 1 for loadLast; a missing store throws,
            // and that is ignored.
            RecordStore.deleteRecordStore("last");
        } catch (Exception e) {}
        // Unlike cacheList, any error after the delete propagates to the caller.
        rs = RecordStore.openRecordStore("last", true);
        byte[] data = (position + '\n' + mod + '\n' + skin).getBytes();
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }
    
    /**
     * Consumes bytes up to and including '\n' and maps each byte to one char, so multi-byte text
     * is not decoded. For example, 'ok\nrest' returns 'ok' and leaves 'rest' unread.
     */
    public static String readLine(InputStream inStream) throws IOException {
        int b;
        StringBuffer outBuffer = new StringBuffer();
        b = inStream.read();
        if (b == '\n') {
            // empty string
            return outBuffer.toString();
        }
        if (b == -1) {
            // nothing -> null
            return null;
        }
        do {
            outBuffer.append((char)b);
            b = inStream.read();
        } while (b != '\n' && b != -1);
        return outBuffer.toString();
    }
    
}
