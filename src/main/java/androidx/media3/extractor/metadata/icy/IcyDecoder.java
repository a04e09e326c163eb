package androidx.media3.extractor.metadata.icy;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;

import com.google.common.base.Ascii;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyDecoder extends SimpleMetadataDecoder {
    /**
     * DOTALL, so values may span lines. Matches key='value'; pairs, so
     * StreamTitle='A - B'; gives tag StreamTitle and value A - B. A value ends at the first ';.
     */
    private static final Pattern METADATA_ELEMENT = Pattern.compile("(.+?)='(.*?)';", Pattern.DOTALL);
    private final CharsetDecoder iso88591Decoder;
    /**
     * The decoders keep state per instance, so calls on one instance must not overlap.
     */
    private final CharsetDecoder utf8Decoder;

    public IcyDecoder() {
        this.utf8Decoder = StandardCharsets.UTF_8.newDecoder();
        this.iso88591Decoder = StandardCharsets.ISO_8859_1.newDecoder();
    }

    // Decodes as UTF-8, falling back to ISO-8859-1; null if neither works
    private String decodeToString(ByteBuffer buffer) {
        // Every path resets its decoder and rewinds the buffer, so the next decode and the byte
        // copy in decode start at position 0.
        try {
            CharSequence charSequence = this.utf8Decoder.decode(buffer);
            this.utf8Decoder.reset();
            ((Buffer) buffer).rewind();
            return charSequence.toString();
        } catch (CharacterCodingException e) {
            this.utf8Decoder.reset();
            ((Buffer) buffer).rewind();
            try {
                return this.iso88591Decoder.decode(buffer).toString();
            } catch (CharacterCodingException e2) {
                return null;
            } finally {
                this.iso88591Decoder.reset();
                ((Buffer) buffer).rewind();
            }
        } catch (Throwable t) {
            this.utf8Decoder.reset();
            ((Buffer) buffer).rewind();
            throw t;
        }
    }

    @Override // SimpleMetadataDecoder
    protected Metadata decode(MetadataInputBuffer input, ByteBuffer buffer) {
        String text = decodeToString(buffer);
        // The raw bytes are kept whatever the text decoding gave. This relies on decodeToString
        // having rewound the buffer.
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        if (text != null) {
            Matcher matcher = METADATA_ELEMENT.matcher(text);
            String streamTitle = null;
            String matchedStreamUrl = null;
            int position = 0;
            // Each search resumes at the end of the previous match. A key seen twice keeps its
            // last value, and a missing key stays null.
            while (matcher.find(position)) {
                String tag = matcher.group(1);
                String value = matcher.group(2);
                if (tag != null) {
                    switch (Ascii.toLowerCase(tag)) {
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
            return new Metadata(new Metadata.Entry[]{new IcyInfo(data, streamTitle, matchedStreamUrl)});
        }
        // Data that decodes in neither charset still yields an entry carrying the raw bytes.
        return new Metadata(new Metadata.Entry[]{new IcyInfo(data, null, null)});
    }

}
