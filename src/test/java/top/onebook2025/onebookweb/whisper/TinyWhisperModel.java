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
    /** Token groups: the embedding of each token of group g is 15 d_g. */
    private static final int[][] GROUPS = {{50258, 50358, 50359}, {50364, 50363}, {256}, {257}, {51864}, {50257}};

    private final DataOutputStream out;

    private TinyWhisperModel(DataOutputStream out) {
        this.out = out;
    }

    /** For a run of the start: FILE SIZE. */
    public static void main(String[] args) throws IOException {
        write(new File(args[0]), Long.parseLong(args[1]));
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
        // Ids 0..255 are the single bytes in GPT-2's order: printable ones first, then the rest.
        for (boolean printable : new boolean[] {true, false}) {
            for (int b = 0; b < 256; b++) {
                if (((b >= 33 && b <= 126) || (b >= 161 && b <= 172) || b >= 174) == printable) token(new byte[] {(byte) b});
            }
        }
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
        // The direction of the token each group leads to: d_1, d_2, d_3, d_4 + 0.5 d_5, d_5, d_5.
        int[] leadsTo = {1, 2, 3, 4, 5, 5};
        float[] m = new float[S * S];
        for (int j = 0; j < S; j++) {
            for (int i = 0; i < S; i++) {
                for (int g = 0; g < 6; g++) {
                    m[j * S + i] += (float) ((d[leadsTo[g]][j] + (g == 3 ? 0.5 * d[5][j] : 0)) * d[g][i]);
                }
            }
        }

        tensor("encoder.positional_embedding", null, S, 1500);
        tensor("encoder.conv1.weight", null, 3, 80, S);
        tensor("encoder.conv1.bias", null, 1, S);
        tensor("encoder.conv2.weight", null, 3, S, S);
        tensor("encoder.conv2.bias", null, 1, S);
        tensor("encoder.ln_post.weight", null, S);
        tensor("encoder.ln_post.bias", null, S);
        block("encoder.blocks.0.", null, null, false);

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
        block("decoder.blocks.0.", up, down, true);
        tensor("decoder.positional_embedding", null, S, 448);
        float[] embedding = new float[S * VOCAB];
        for (int g = 0; g < GROUPS.length; g++) {
            for (int t : GROUPS[g]) {
                for (int j = 0; j < S; j++) embedding[t * S + j] = (float) (15 * d[g][j]);
            }
        }
        tensor("decoder.token_embedding.weight", embedding, S, VOCAB);
        tensor("decoder.ln.weight", null, S);
        tensor("decoder.ln.bias", null, S);
    }

    private void block(String p, float[] up, float[] down, boolean cross) throws IOException {
        tensor(p + "mlp_ln.weight", null, S);
        tensor(p + "mlp_ln.bias", null, S);
        tensor(p + "mlp.0.weight", up, S, 4 * S);
        tensor(p + "mlp.0.bias", null, 4 * S);
        tensor(p + "mlp.2.weight", down, 4 * S, S);
        tensor(p + "mlp.2.bias", null, S);
        for (String a : cross ? new String[] {"attn", "cross_attn"} : new String[] {"attn"}) {
            tensor(p + a + "_ln.weight", null, S);
            tensor(p + a + "_ln.bias", null, S);
            for (String w : new String[] {"query", "key", "value", "out"}) {
                tensor(p + a + "." + w + ".weight", null, S, S);
                if (!w.equals("key")) tensor(p + a + "." + w + ".bias", null, S);
            }
        }
    }

    private void token(byte[] text) throws IOException {
        i32(text.length);
        out.write(text);
    }

    /**
     * ne[0] varies fastest. Matrices and kernels are f16, the rest f32; values null means zero, but 1
     * for layer-norm weights.
     */
    private void tensor(String name, float[] values, int... ne) throws IOException {
        boolean layerNorm = name.matches(".*ln(_post)?\\.weight");
        boolean f16 = name.endsWith(".weight") && !layerNorm;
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
            float v = values != null ? values[i] : layerNorm ? 1 : 0;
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
