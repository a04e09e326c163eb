package audio.vorbis;

import L1.v_2;

import Z.I_2;
import Z.K_2;

import c0.H_2;

import java.util.ArrayList;
import java.util.Arrays;

import u0.W_2;

/**
 * Reads a Vorbis stream from Ogg pages. The first three header packets build a VorbisSetup, and
 * each later audio packet gets its sample count appended.
 */
final class OggVorbisReader extends i_2 {

  /** Data parsed from Vorbis setup header packet. */
  static final class VorbisSetup {

    /** The identification header. */
    public final W_2.c_2 identification;

    /** The comment header. */
    public final W_2.a_2 comment;

    /** The binary header data. */
    public final byte[] setupData;

    /** The modes list. */
    public final W_2.b_2[] modes;

    /** The bits used for determining mode of a frame. */
    public final int modeBits;

    public VorbisSetup(
        W_2.c_2 identification,
        W_2.a_2 comment,
        byte[] setupData,
        W_2.b_2[] modes,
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
  private W_2.c_2 identHeader;
  private W_2.a_2 commentHeader;

  public static boolean probeVorbisHeader(H_2 data) {
    try {
      return W_2.o(1, data, true);
    } catch (K_2 e) {
      return false;
    }
  }

  // Called on seek: block-size tracking restarts unless seeking to the start.
  @Override
  protected void e(long timeUs) {
    super.e(timeUs);
    this.hasPrevBlock = timeUs != 0;
    // No block size is known until the identification header has been read, so this stays 0 until
    // then.
    this.prevBlockSize = identHeader != null ? identHeader.g : 0;
  }

  // Appends the packet's sample count to it and returns that count, or -1 for header packets.
  @Override
  protected long f(H_2 buffer) {
    byte[] data = buffer.f();
    // Audio packets have bit 0 of the first byte clear. Packets with it set are headers and carry
    // no samples.
    if ((data[0] & 0x01) == 1) {
      return -1;
    }

    int packetBlockSize = modeBlockSize(buffer.f()[0], c0.a_2.i(setup));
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
  protected boolean h(
      H_2 scratch, long position, i_2.b_2 readResult) throws K_2 {
    if (setup != null) {
      c0.a_2.e(readResult.a);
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

    W_2.c_2 idHeader = setup.identification;

    // Holds the identification header bytes followed by the setup header bytes. The comment header
    // goes into metadata instead.
    ArrayList<byte[]> codecInitialisationData = new ArrayList<>();
    codecInitialisationData.add(idHeader.j);
    codecInitialisationData.add(setup.setupData);

    I_2 metadata = W_2.d(v_2.n(setup.comment.b));

    readResult.a =
        new Z.v_2.b_2()
            .W("audio/ogg")
            .y0("audio/vorbis")
            .S(idHeader.e)
            .t0(idHeader.d)
            .T(idHeader.b)
            .z0(idHeader.c)
            .k0(codecInitialisationData)
            .r0(metadata)
            .P();

    return true;
  }

  // Clears the block-size state, and the parsed headers too when headerData is true.
  @Override
  protected void l(boolean headerData) {
    super.l(headerData);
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
  VorbisSetup readSetup(H_2 headerData) throws K_2 {
    if (identHeader == null) {
      identHeader = W_2.l(headerData);
      return null;
    } else if (commentHeader == null) {
      commentHeader = W_2.j(headerData);
      return null;
    }
    byte[] setupHeaderData = new byte[headerData.j()];
    // The setup packet is copied before its modes are parsed from the same buffer.
    System.arraycopy(headerData.f(), 0, setupHeaderData, 0, headerData.j());
    W_2.b_2[] modes = W_2.m(headerData, identHeader.b);
    return new VorbisSetup(
        identHeader, commentHeader, setupHeaderData, modes, W_2.b(modes.length - 1));
  }

  /**
   * Returns the block size of the packet whose first byte is given.
   *
   * @param buffer The first byte of a Vorbis stream packet.
   * @param setup A {@link VorbisSetup} for the Vorbis stream containing the packet.
   * @return The block size selected by the packet's mode.
   */
  private static int modeBlockSize(byte buffer, VorbisSetup setup) {
    // The mode number starts at bit 1 because bit 0 is the packet-type flag checked in f.
    int modeNumber = extractBits(buffer, setup.modeBits, 1);
    // Mode flag a chooses between the identification header's g and h sizes.
    if (!setup.modes[modeNumber].a) {
      return setup.identification.g;
    } else {
      return setup.identification.h;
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
  static void writeGranulePosition(H_2 packet, long granule) {
    // If b() is below the limit plus four, the array is replaced by a copy four bytes longer.
    // Otherwise only the limit is moved.
    if (packet.b() < packet.j() + 4) {
      packet.X(Arrays.copyOf(packet.f(), packet.j() + 4));
    } else {
      packet.Z(packet.j() + 4);
    }
    byte[] data = packet.f();
    // Example: granule 576 (0x240) is written as 0x40, 0x02, 0x00, 0x00.
    data[packet.j() - 4] = (byte) (granule & 0xFF);
    data[packet.j() - 3] = (byte) ((granule >>> 8) & 0xFF);
    data[packet.j() - 2] = (byte) ((granule >>> 16) & 0xFF);
    data[packet.j() - 1] = (byte) ((granule >>> 24) & 0xFF);
  }
}
