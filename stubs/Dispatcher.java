/*
 * Stand-in for the render server, which can't be had: a plain escape-time renderer speaking the
 * protocol that unnamed.DispatchClient reads. Run as "java stubs/Dispatcher.java PORT" and point
 * the app's HTTP proxy at 127.0.0.1:PORT; every request is answered whatever its host and path.
 * A position is "cx,cy,span": the centre and the width of the view. func=send prints the message
 * to standard output in place of a message gateway.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Accepts one loopback connection at a time, reads the request line and discards the headers, then
 * hands the request target to answer and returns the result as an HTTP 200 body, even when answer
 * fails, in which case the body is "!" plus the error text. answer decodes the query string and
 * starts each success body with "ok\n". It then writes a list's length twice followed by its
 * names, or prints a send line, or applies a zoom-in, zoom-out or move to the view. For a render,
 * it writes the new position, both list sizes and a length-prefixed PNG. render iterates each
 * pixel up to 100 times, folding or conjugating z first for the second and third mods.
 */
public class Dispatcher {

    static final String[] MODS = {"Mandelbrot", "Burning Ship", "Tricorn"};
    static final double[][] WHOLE = {{-0.5, 0, 3.5}, {-0.4, -0.5, 3.5}, {-0.3, 0, 4}};
    static final String[] SKINS = {"Fire", "Deep Sea", "Grey"};

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        while (true) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                String request = in.readLine();
                for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                }
                if (request == null) {
                    continue;
                }
                byte[] body;
                try {
                    body = answer(request.split(" ")[1]);
                } catch (Exception e) {
                    body = ("!" + e.getMessage() + "\n").getBytes("ISO-8859-1");
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(body);
                out.flush();
            } catch (Exception e) {
                System.err.println("Dispatcher: " + e);
            }
        }
    }

    static byte[] answer(String target) throws Exception {
        Map<String, String> query = new HashMap<>();
        int start = target.indexOf('?');
        for (String pair : start < 0 ? new String[0] : target.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1).replace('+', ' '));
            }
        }
        String func = query.getOrDefault("func", "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("ok\n");
        if (func.startsWith("list.")) {
            String[] list = func.equals("list.mod") ? MODS : SKINS;
            out.writeInt(list.length);
            out.writeInt(list.length);
            for (String name : list) {
                out.writeBytes(name.replace(' ', '+') + "\n");
            }
            return bytes.toByteArray();
        }
        int mod = find(MODS, query.get("mod"), "no such mod");
        int skin = find(SKINS, query.get("skin"), "no such skin");
        String pos = query.get("pos");
        double[] view = pos == null ? WHOLE[mod].clone() : parse(pos);
        if (func.equals("send")) {
            if (query.getOrDefault("to", "").isEmpty()) {
                throw new Exception("no recipient");
            }
            System.out.println("send from=" + query.get("from") + " to=" + query.get("to") + " mod=" + MODS[mod]
                    + " skin=" + SKINS[skin] + " pos=" + pos);
            return bytes.toByteArray();
        }
        int w = Integer.parseInt(query.getOrDefault("w", "176"));
        int h = Integer.parseInt(query.getOrDefault("h", "208"));
        double scale = view[2] / w;
        String[] box = query.getOrDefault("box", "").split("\\|");
        if (func.equals("rndr.in")) {
            int left = Integer.parseInt(box[0]), top = Integer.parseInt(box[1]);
            int right = Integer.parseInt(box[2]), bottom = Integer.parseInt(box[3]);
            view[0] += ((left + right) / 2.0 - w / 2.0) * scale;
            view[1] += ((top + bottom) / 2.0 - h / 2.0) * scale;
            view[2] = Math.max(1, Math.max(right - left, (bottom - top) * w / (double) h)) * scale;
        } else if (func.equals("rndr.out")) {
            view[0] += (Integer.parseInt(box[0]) - w / 2.0) * scale;
            view[1] += (Integer.parseInt(box[1]) - h / 2.0) * scale;
            view[2] *= 2;
        } else if (func.equals("rndr.mov")) {
            String dir = query.get("dir");
            view[0] += dir.equals("left") ? -view[2] / 4 : dir.equals("right") ? view[2] / 4 : 0;
            view[1] += dir.equals("up") ? -h * scale / 4 : dir.equals("down") ? h * scale / 4 : 0;
        } else if (!func.equals("rndr")) {
            throw new Exception("no such func");
        }
        out.writeBytes(view[0] + "," + view[1] + "," + view[2] + "\n");
        out.writeInt(MODS.length);
        out.writeInt(SKINS.length);
        byte[] png = render(mod, skin, view, w, h);
        out.writeInt(png.length);
        out.write(png);
        return bytes.toByteArray();
    }

    static int find(String[] names, String name, String error) throws Exception {
        int index = name == null ? 0 : Arrays.asList(names).indexOf(name);
        if (index < 0) {
            throw new Exception(error);
        }
        return index;
    }

    static double[] parse(String pos) throws Exception {
        String[] parts = pos.split(",");
        if (parts.length != 3) {
            throw new Exception("bad pos");
        }
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2])};
    }

    static byte[] render(int mod, int skin, double[] view, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        double scale = view[2] / w;
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                double cr = view[0] + (px - w / 2.0) * scale, ci = view[1] + (py - h / 2.0) * scale;
                double zr = 0, zi = 0;
                int n = 0;
                while (n < 100 && zr * zr + zi * zi < 4) {
                    if (mod == 1) {
                        zr = Math.abs(zr);
                        zi = Math.abs(zi);
                    } else if (mod == 2) {
                        zi = -zi;
                    }
                    double t = zr * zr - zi * zi + cr;
                    zi = 2 * zr * zi + ci;
                    zr = t;
                    n++;
                }
                int v = n == 100 ? 0 : 55 + n * 2;
                int rgb = skin == 0 ? v << 16 | (v / 2) << 8 : skin == 1 ? (v / 3) << 8 | v : v << 16 | v << 8 | v;
                image.setRGB(px, py, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
