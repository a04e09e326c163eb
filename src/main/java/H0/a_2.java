package H0;

import Z.I_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class a_2 extends D0.c_2 {
    /**
     * Flag 32 is Pattern.DOTALL, so values may span lines. Matches key='value'; pairs, so
     * StreamTitle='A - B'; gives tag StreamTitle and value A - B. A value ends at the first ';.
     */
    private static final Pattern c = Pattern.compile("(.+?)='(.*?)';", 32);
    private final CharsetDecoder b;
    /**
     * The decoders keep state per instance, so calls on one instance must not overlap.
     */
    private final CharsetDecoder a;

    public a_2() {
        this.a = StandardCharsets.UTF_8.newDecoder();
        this.b = StandardCharsets.ISO_8859_1.newDecoder();
    }

    // Decodes as UTF-8, falling back to ISO-8859-1; null if neither works
    private String c(ByteBuffer buffer) {
        // Every path resets its decoder and rewinds the buffer, so the next decode and the byte
        // copy in b start at position 0.
        try {
            CharSequence charSequence = this.a.decode(buffer);
            this.a.reset();
            ((Buffer) buffer).rewind();
            return charSequence.toString();
        } catch (CharacterCodingException e) {
            this.a.reset();
            ((Buffer) buffer).rewind();
            try {
                return this.b.decode(buffer).toString();
            } catch (CharacterCodingException e2) {
                return null;
            } finally {
                this.b.reset();
                ((Buffer) buffer).rewind();
            }
        } catch (Throwable t) {
            this.a.reset();
            ((Buffer) buffer).rewind();
            throw t;
        }
    }

    @Override // D0.c_2
    protected I_2 b(D0.b_2 input, ByteBuffer buffer) {
        String text = c(buffer);
        // The raw bytes are kept whatever the text decoding gave. This relies on c having rewound
        // the buffer.
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        if (text != null) {
            Matcher matcher = c.matcher(text);
            String streamTitle = null;
            String matchedStreamUrl = null;
            int position = 0;
            // Each search resumes at the end of the previous match. A key seen twice keeps its
            // last value, and a missing key stays null.
            while (matcher.find(position)) {
                String tag = matcher.group(1);
                String value = matcher.group(2);
                if (tag != null) {
                    String key = K1.b_2.e(tag);
                    switch (key) {
                        case "streamtitle":
                            streamTitle = value;
                            break;
                        case "streamurl":
                            matchedStreamUrl = value;
                            break;
                    }
                }
                position = matcher.end();
            }
            return new I_2(new I_2.a_2[]{new c_2(data, streamTitle, matchedStreamUrl)});
        }
        // Data that decodes in neither charset still yields an entry carrying the raw bytes.
        return new I_2(new I_2.a_2[]{new c_2(data, null, null)});
    }

}
