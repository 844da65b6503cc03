package top.onebook2025.onebookweb.whisper;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes a tiny scripted whisper.cpp model (legacy ggml format, 8-dim state) that ignores the audio and
 * decodes " hello world" once per 30 s window, padded with a filler token to a given file size.
 */
final class TinyWhisperModel {
    private static final int S = 8;
    private static final int VOCAB = 51865;
    /** Everything but the filler token's bytes. */
    private static final long BASE_BYTES = 969_176;
    /** Token groups and the direction each group's next token lies in (see out_g). */
    private static final int[][] GROUPS = {{50258, 50358, 50359}, {50364, 50363}, {256}, {257}, {51864}, {50257}};

    private final DataOutputStream out;

    private TinyWhisperModel(DataOutputStream out) {
        this.out = out;
    }

    static void write(File file, long size) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 1 << 16))) {
            new TinyWhisperModel(out).writeAll(size - BASE_BYTES);
        }
    }

    private void i32(int v) throws IOException {
        out.writeInt(Integer.reverseBytes(v));
    }

    private void writeAll(long fillerBytes) throws IOException {
        i32(0x67676d6c);
        for (int v : new int[] {VOCAB, 1500, S, 1, 1, 448, S, 1, 1, 80, 1}) i32(v);
        i32(80);
        i32(201);
        out.write(new byte[80 * 201 * 4]);

        i32(259);
        for (int b = 0; b < 256; b++) token(new byte[] {(byte) gpt2Byte(b)});
        token(" hello".getBytes(StandardCharsets.UTF_8));
        token(" world".getBytes(StandardCharsets.UTF_8));
        i32((int) fillerBytes);
        byte[] chunk = new byte[1 << 16];
        Arrays.fill(chunk, (byte) 'x');
        for (long left = fillerBytes; left > 0; left -= chunk.length) out.write(chunk, 0, (int) Math.min(left, chunk.length));

        double[][] d = new double[6][S];
        for (int k = 0; k < 6; k++) {
            d[k][k] = Math.sqrt((S - k - 1) / (double) (S - k));
            for (int j = k + 1; j < S; j++) d[k][j] = -1 / Math.sqrt((S - k) * (S - k - 1.0));
        }
        double[][] next = new double[6][S];
        for (int j = 0; j < S; j++) {
            next[0][j] = d[1][j];
            next[1][j] = d[2][j];
            next[2][j] = d[3][j];
            next[3][j] = d[4][j] + 0.5 * d[5][j];
            next[4][j] = d[5][j];
            next[5][j] = d[5][j];
        }
        float[] m = new float[S * S];
        for (int j = 0; j < S; j++) {
            for (int i = 0; i < S; i++) {
                for (int g = 0; g < 6; g++) m[j * S + i] += (float) (next[g][j] * d[g][i]);
            }
        }

        float[] ones = new float[S];
        Arrays.fill(ones, 1);
        tensor("encoder.positional_embedding", false, null, S, 1500);
        tensor("encoder.conv1.weight", true, null, 3, 80, S);
        tensor("encoder.conv1.bias", false, null, 1, S);
        tensor("encoder.conv2.weight", true, null, 3, S, S);
        tensor("encoder.conv2.bias", false, null, 1, S);
        tensor("encoder.ln_post.weight", false, ones, S);
        tensor("encoder.ln_post.bias", false, null, S);
        block("encoder.blocks.0.", ones, null, null, false);

        float[] up = new float[4 * S * S];
        float[] down = new float[S * 4 * S];
        for (int i = 0; i < S; i++) {
            up[2 * i * S + i] = 1;
            up[(2 * i + 1) * S + i] = -1;
            for (int j = 0; j < S; j++) {
                down[j * 4 * S + 2 * i] = 100 * m[j * S + i];
                down[j * 4 * S + 2 * i + 1] = -100 * m[j * S + i];
            }
        }
        block("decoder.blocks.0.", ones, up, down, true);
        tensor("decoder.positional_embedding", false, null, S, 448);
        float[] embedding = new float[S * VOCAB];
        for (int g = 0; g < GROUPS.length; g++) {
            for (int t : GROUPS[g]) {
                for (int j = 0; j < S; j++) embedding[t * S + j] = (float) (15 * d[g][j]);
            }
        }
        tensor("decoder.token_embedding.weight", true, embedding, S, VOCAB);
        tensor("decoder.ln.weight", false, ones, S);
        tensor("decoder.ln.bias", false, null, S);
    }

    private void block(String p, float[] ones, float[] up, float[] down, boolean cross) throws IOException {
        tensor(p + "mlp_ln.weight", false, ones, S);
        tensor(p + "mlp_ln.bias", false, null, S);
        tensor(p + "mlp.0.weight", true, up, S, 4 * S);
        tensor(p + "mlp.0.bias", false, null, 4 * S);
        tensor(p + "mlp.2.weight", true, down, 4 * S, S);
        tensor(p + "mlp.2.bias", false, null, S);
        for (String a : cross ? new String[] {"attn", "cross_attn"} : new String[] {"attn"}) {
            tensor(p + a + "_ln.weight", false, ones, S);
            tensor(p + a + "_ln.bias", false, null, S);
            for (String w : new String[] {"query", "key", "value", "out"}) {
                tensor(p + a + "." + w + ".weight", true, null, S, S);
                if (!w.equals("key")) tensor(p + a + "." + w + ".bias", false, null, S);
            }
        }
    }

    private void token(byte[] text) throws IOException {
        i32(text.length);
        out.write(text);
    }

    /** GPT-2's byte order: printable bytes first, then the rest. */
    private static int gpt2Byte(int id) {
        int[] order = new int[256];
        int n = 0;
        for (int b = 0; b < 256; b++) if ((b >= 33 && b <= 126) || (b >= 161 && b <= 172) || b >= 174) order[n++] = b;
        for (int b = 0; b < 256; b++) if (!((b >= 33 && b <= 126) || (b >= 161 && b <= 172) || b >= 174)) order[n++] = b;
        return order[id];
    }

    /** values null means all zero; ne[0] varies fastest. */
    private void tensor(String name, boolean f16, float[] values, int... ne) throws IOException {
        i32(ne.length);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        i32(nameBytes.length);
        i32(f16 ? 1 : 0);
        int count = 1;
        for (int n : ne) {
            i32(n);
            count *= n;
        }
        out.write(nameBytes);
        for (int i = 0; i < count; i++) {
            float v = values == null ? 0 : values[i];
            if (f16) out.writeShort(Short.reverseBytes(half(v)));
            else i32(Float.floatToIntBits(v));
        }
    }

    /** float to IEEE half, for normal values; tiny ones become 0. */
    private static short half(float f) {
        int bits = Float.floatToIntBits(f);
        int sign = (bits >>> 16) & 0x8000;
        int exp = ((bits >>> 23) & 0xff) - 127 + 15;
        if (f == 0 || exp <= 0) return (short) sign;
        int mant = bits & 0x7fffff;
        return (short) ((sign | (exp << 10) | (mant >> 13)) + ((mant >> 12) & 1));
    }
}
