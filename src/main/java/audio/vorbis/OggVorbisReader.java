package audio.vorbis;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.VorbisUtil;
import androidx.media3.extractor.ogg.StreamReader;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads a Vorbis stream from Ogg pages. The first three header packets build a VorbisSetup, and
 * each later audio packet gets its sample count appended.
 */
final class OggVorbisReader extends StreamReader {

  /** Data parsed from Vorbis setup header packet. */
  static final class VorbisSetup {

    /** The identification header. */
    public final VorbisUtil.VorbisIdHeader identification;

    /** The comment header. */
    public final VorbisUtil.CommentHeader comment;

    /** The binary header data. */
    public final byte[] setupData;

    /** The modes list. */
    public final VorbisUtil.Mode[] modes;

    /** The bits used for determining mode of a frame. */
    public final int modeBits;

    public VorbisSetup(
        VorbisUtil.VorbisIdHeader identification,
        VorbisUtil.CommentHeader comment,
        byte[] setupData,
        VorbisUtil.Mode[] modes,
        int modeBits) {
      this.identification = identification;
      this.comment = comment;
      this.setupData = setupData;
      this.modes = modes;
      this.modeBits = modeBits;
    }
  }

  private VorbisSetup setup;
  private int prevBlockSize;
  private boolean hasPrevBlock;
  private VorbisUtil.VorbisIdHeader identHeader;
  private VorbisUtil.CommentHeader commentHeader;

  public static boolean probeVorbisHeader(ParsableByteArray data) {
    try {
      return VorbisUtil.verifyVorbisHeaderCapturePattern(1, data, true);
    } catch (ParserException e) {
      return false;
    }
  }

  // Called on seek: block-size tracking restarts unless seeking to the start.
  @Override
  protected void onSeekEnd(long timeUs) {
    super.onSeekEnd(timeUs);
    this.hasPrevBlock = timeUs != 0;
    // No block size is known until the identification header has been read, so this stays 0 until
    // then.
    this.prevBlockSize = identHeader != null ? identHeader.blockSize0 : 0;
  }

  // Appends the packet's sample count to it and returns that count, or -1 for header packets.
  @Override
  protected long preparePayload(ParsableByteArray buffer) {
    byte[] data = buffer.getData();
    // Audio packets have bit 0 of the first byte clear. Packets with it set are headers and carry
    // no samples.
    if ((data[0] & 0x01) == 1) {
      return -1;
    }

    int packetBlockSize = modeBlockSize(buffer.getData()[0], Assertions.checkStateNotNull(setup));
    // Consecutive blocks overlap by half. With a previous block of 256 and this one of 2048, (256
    // + 2048) / 4 = 576 samples. The first packet after a reset counts 0.
    int samplesInPage = hasPrevBlock ? (prevBlockSize + packetBlockSize) / 4 : 0;
    writeGranulePosition(buffer, samplesInPage);
    hasPrevBlock = true;
    prevBlockSize = packetBlockSize;

    return samplesInPage;
  }

  // Reads the header packets; once the setup header is parsed, the stream format is set.
  @Override
  protected boolean readHeaders(
      ParsableByteArray scratch, long position, StreamReader.SetupData readResult)
      throws ParserException {
    if (setup != null) {
      Assertions.checkNotNull(readResult.format);
      // We've already read the setup headers, and have nothing more to do.
      return false;
    }

    VorbisSetup setup = readSetup(scratch);
    this.setup = setup;
    // Null means the identification or comment header was just consumed, and the setup header is
    // still to come.
    if (setup == null) {
      return true;
    }

    VorbisUtil.VorbisIdHeader idHeader = setup.identification;

    // Holds the identification header bytes followed by the setup header bytes. The comment header
    // goes into metadata instead.
    ArrayList<byte[]> codecInitialisationData = new ArrayList<>();
    codecInitialisationData.add(idHeader.data);
    codecInitialisationData.add(setup.setupData);

    Metadata metadata =
        VorbisUtil.parseVorbisComments(ImmutableList.copyOf(setup.comment.comments));

    readResult.format =
        new Format.Builder()
            .setContainerMimeType("audio/ogg")
            .setSampleMimeType("audio/vorbis")
            .setAverageBitrate(idHeader.bitrateNominal)
            .setPeakBitrate(idHeader.bitrateMaximum)
            .setChannelCount(idHeader.channels)
            .setSampleRate(idHeader.sampleRate)
            .setInitializationData(codecInitialisationData)
            .setMetadata(metadata)
            .build();

    return true;
  }

  // Clears the block-size state, and the parsed headers too when headerData is true.
  @Override
  protected void reset(boolean headerData) {
    super.reset(headerData);
    if (headerData) {
      setup = null;
      identHeader = null;
      commentHeader = null;
    }
    prevBlockSize = 0;
    hasPrevBlock = false;
  }

  /**
   * Expects the headers in order: identification, comment, setup. Each call consumes one of them,
   * and only the third call returns a result.
   */
  VorbisSetup readSetup(ParsableByteArray headerData) throws ParserException {
    if (identHeader == null) {
      identHeader = VorbisUtil.readVorbisIdentificationHeader(headerData);
      return null;
    } else if (commentHeader == null) {
      commentHeader = VorbisUtil.readVorbisCommentHeader(headerData);
      return null;
    }
    byte[] setupHeaderData = new byte[headerData.limit()];
    // The setup packet is copied before its modes are parsed from the same buffer.
    System.arraycopy(headerData.getData(), 0, setupHeaderData, 0, headerData.limit());
    VorbisUtil.Mode[] modes = VorbisUtil.readVorbisModes(headerData, identHeader.channels);
    return new VorbisSetup(
        identHeader, commentHeader, setupHeaderData, modes, VorbisUtil.iLog(modes.length - 1));
  }

  /**
   * Returns the block size of the packet whose first byte is given.
   *
   * @param buffer The first byte of a Vorbis stream packet.
   * @param setup A {@link VorbisSetup} for the Vorbis stream containing the packet.
   * @return The block size selected by the packet's mode.
   */
  private static int modeBlockSize(byte buffer, VorbisSetup setup) {
    // The mode number starts at bit 1 because bit 0 is the packet-type flag checked in
    // preparePayload.
    int modeNumber = extractBits(buffer, setup.modeBits, 1);
    // The mode's blockFlag chooses between the identification header's blockSize0 and
    // blockSize1.
    if (!setup.modes[modeNumber].blockFlag) {
      return setup.identification.blockSize0;
    } else {
      return setup.identification.blockSize1;
    }
  }

  /**
   * Reads from {@code byteToRead} (an unsigned 8 bit integer) the bits at positions [left,
   * left+bitsToRead] (left being the Least Significant Bit) where lowest bit is indexed at 0
   * (considering {@code byteToRead} in big endian).
   */
  static int extractBits(byte byteToRead, int bitsToRead, int left) {
    // Example: byte 0b00001010, bitsToRead 2, left 1 gives (10 >> 1) & 0b11 = 1. The mask keeps
    // only bitsToRead bits, so sign extension from the byte does not leak in.
    return (byteToRead >> left) & (0xFF >>> (8 - bitsToRead));
  }

  /**
   * Appends the granule to a packet as four little-endian bytes, growing its limit by four. Only
   * the low 32 bits of the granule are written.
   *
   * @param packet The packet in bytes.
   * @param granule The granule to write.
   */
  static void writeGranulePosition(ParsableByteArray packet, long granule) {
    // If capacity() is below the limit plus four, the array is replaced by a copy four bytes
    // longer. Otherwise only the limit is moved.
    if (packet.capacity() < packet.limit() + 4) {
      packet.reset(Arrays.copyOf(packet.getData(), packet.limit() + 4));
    } else {
      packet.setLimit(packet.limit() + 4);
    }
    byte[] data = packet.getData();
    // Example: granule 576 (0x240) is written as 0x40, 0x02, 0x00, 0x00.
    data[packet.limit() - 4] = (byte) (granule & 0xFF);
    data[packet.limit() - 3] = (byte) ((granule >>> 8) & 0xFF);
    data[packet.limit() - 2] = (byte) ((granule >>> 16) & 0xFF);
    data[packet.limit() - 1] = (byte) ((granule >>> 24) & 0xFF);
  }
}
