/*
 * Rebuilds individual images from one packed resource. The resource starts with a 28-byte
 * little-endian header, followed by a shared header block, an optional extra block, a trailer
 * block, one frame chunk per column and then one record per row. load must run first: it reads the
 * whole resource into memory and derives the offsets. loadImage and the batch getters then join
 * the header, the column's frame chunk, the extra block, the row's data chunk and the trailer into
 * one buffer, recompute two chunk CRCs and decode the buffer with Image.createImage.
 * releaseFileData drops the buffer, after which images can no longer be built.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Particle
{
  private DataInputStream dataStream = null;
  private InputStream resourceStream = null;
  /**
   * The whole resource; every image is cut from this array, so it must stay set until the last
   * loadImage call.
   */
  private byte[] fileData;
  private int fileSize;
  private int columns;
  private int rows;
  private int frameSize;
  private int flags;
  private int headerSize;
  private int extraSize;
  private int trailerSize;
  /**
   * Index of the first row record, just past the header, the column frames and the trailer block.
   */
  private int dataOffset;
  private byte[] header = new byte[28];

  void load(String name)
  {
    try
    {
      this.resourceStream = getClass().getResourceAsStream(name);
      // available() can count less than the whole resource and one read can return less than
      // asked, so the stream is read in chunks to its end.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      this.dataStream = new DataInputStream(this.resourceStream);
      for (int n = this.dataStream.read(chunk); n != -1; n = this.dataStream.read(chunk))
      {
        bytes.write(chunk, 0, n);
      }
      this.fileData = bytes.toByteArray();
      this.fileSize = this.fileData.length;
      // The seven header ints, in order, are flags, columns, frameSize, headerSize, extraSize,
      // rows and trailerSize. Each is assembled low byte first. A resource shorter than 28 bytes
      // throws here and is only printed.
      System.arraycopy(this.fileData, 0, this.header, 0, 28);
      this.flags = (this.header[3] << 24 | (this.header[2] & 0xFF) << 16 | (this.header[1] & 0xFF) << 8 | this.header[0] & 0xFF);
      this.columns = (this.header[7] << 24 | (this.header[6] & 0xFF) << 16 | (this.header[5] & 0xFF) << 8 | this.header[4] & 0xFF);
      this.frameSize = (this.header[11] << 24 | (this.header[10] & 0xFF) << 16 | (this.header[9] & 0xFF) << 8 | this.header[8] & 0xFF);
      this.headerSize = (this.header[15] << 24 | (this.header[14] & 0xFF) << 16 | (this.header[13] & 0xFF) << 8 | this.header[12] & 0xFF);
      this.extraSize = (this.header[19] << 24 | (this.header[18] & 0xFF) << 16 | (this.header[17] & 0xFF) << 8 | this.header[16] & 0xFF);
      this.rows = (this.header[23] << 24 | (this.header[22] & 0xFF) << 16 | (this.header[21] & 0xFF) << 8 | this.header[20] & 0xFF);
      this.trailerSize = (this.header[27] << 24 | (this.header[26] & 0xFF) << 16 | (this.header[25] & 0xFF) << 8 | this.header[24] & 0xFF);
      // The extra block is counted only when extraSize exceeds 12. For example, with headerSize
      // 33, frameSize 768, two columns, extraSize 0 and trailerSize 12, the offset is
      // 28+33+780*2+12 = 1633.
      if (this.extraSize > 12)
      {
        this.dataOffset = (28 + this.headerSize + (this.frameSize + 8 + 4) * this.columns + this.extraSize + this.trailerSize);
      }
      else
      {
        this.dataOffset = (28 + this.headerSize + (this.frameSize + 8 + 4) * this.columns + this.trailerSize);
      }
      this.dataStream.close();
      this.dataStream = null;
      System.gc();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  int getColumns()
  {
    return this.columns;
  }

  int getRows()
  {
    return this.rows;
  }

  public Image[][] getImageGrid()
  {
    int i = getRows();
    int j = getColumns();
    // The grid is indexed grid[row][column].
    Image[][] grid = new Image[i][j];
    for (int k = 0; k < i; k++)
      for (int m = 0; m < j; m++)
        grid[k][m] = loadImage(m, k);
    System.gc();
    return grid;
  }

  /**
   * Repeats loadImage's size arithmetic without building a buffer, so the result depends only on
   * the row's chunk length.
   */
  int getImageSize(int column, int row)
  {
    int i = 0;
    int k = 0;
    byte[] lengthBytes = new byte[4];
    int n = this.dataOffset;
    // Records are variable length (an 8-byte size pair, then a chunk of 12+length bytes), so
    // reaching row r means walking every earlier record.
    for (int i1 = 0; i1 <= row; i1++)
    {
      System.arraycopy(this.fileData, n + 8, lengthBytes, 0, 4);
      i = (lengthBytes[0] & 0xFF) << 24 | (lengthBytes[1] & 0xFF) << 16 | (lengthBytes[2] & 0xFF) << 8 | lengthBytes[3] & 0xFF;
      n += 16 + i + 4;
    }
    if (this.extraSize > 12)
    {
      k = this.headerSize + this.frameSize + 12 + this.extraSize + i + 12 + this.trailerSize;
    }
    else
    {
      k = this.headerSize + this.frameSize + 12 + i + 12 + this.trailerSize;
    }
    return k;
  }

  public Image loadImage(int column, int row)
  {
    try
    {
      int chunkLength = 0;
      byte[] lengthBytes = new byte[4];
      int chunkStart = 0;
      byte[] widthBytes = new byte[4];
      byte[] heightBytes = new byte[4];

      int offset = this.dataOffset;

      // Each record has 4 bytes of width, 4 of height, a 4-byte big-endian length, a 4-byte type,
      // length data bytes and a 4-byte CRC. For example, a first chunk of length 100 puts row 1 at
      // dataOffset+120.
      for (int i = 0; i <= row; i++)
      {
        System.arraycopy(this.fileData, offset, widthBytes, 0, 4);
        System.arraycopy(this.fileData, offset + 4, heightBytes, 0, 4);
        System.arraycopy(this.fileData, offset + 8, lengthBytes, 0, 4);
        chunkLength = (lengthBytes[0] & 0xFF) << 24 | (lengthBytes[1] & 0xFF) << 16
                | (lengthBytes[2] & 0xFF) << 8 | lengthBytes[3] & 0xFF;
        chunkStart = offset;
        offset += 16 + chunkLength + 4;
      }
      // The output order is header, frame chunk (frameSize+12 bytes), the extra block if counted,
      // the row chunk (12+chunkLength bytes) and the trailer.
      int totalSize;
      if (this.extraSize > 12)
        totalSize = this.headerSize + this.frameSize + 12 + this.extraSize + chunkLength + 12 + this.trailerSize;
      else
        totalSize = this.headerSize + this.frameSize + 12 + chunkLength + 12 + this.trailerSize;
      byte[] outData = new byte[totalSize];


      int srcPos = 28;
      int dstPos = 0;

      System.arraycopy(this.fileData, srcPos, outData, dstPos, this.headerSize);


      // The row's width and height are stored low byte first and are written reversed, big-endian,
      // at output bytes 16 to 23.
      outData[dstPos + 8 + 8] = widthBytes[3];
      outData[dstPos + 8 + 9] = widthBytes[2];
      outData[dstPos + 8 + 10] = widthBytes[1];
      outData[dstPos + 8 + 11] = widthBytes[0];
      outData[dstPos + 8 + 12] = heightBytes[3];
      outData[dstPos + 8 + 13] = heightBytes[2];
      outData[dstPos + 8 + 14] = heightBytes[1];
      outData[dstPos + 8 + 15] = heightBytes[0];
      // The chunk starting at byte 8 now holds new size bytes, so its CRC is recomputed, or the
      // decoder would see a mismatch.
      fixChunkCrc(outData, 8);
      dstPos += this.headerSize;
      srcPos += this.headerSize;
      int newDstPos;
      // In the source the extra block, if counted, comes right after the header block, then the
      // trailer, then the column frames.
      if (this.extraSize > 12)
      {
        System.arraycopy(this.fileData, srcPos + this.extraSize + this.trailerSize + (this.frameSize + 12) * column,
                outData, dstPos, this.frameSize + 12);
        // The frame chunk's CRC is recomputed in place. The extra block is copied unchanged.
        fixChunkCrc(outData, this.headerSize);
        dstPos += this.frameSize + 12;
        newDstPos = dstPos;
        newDstPos += this.extraSize;
        System.arraycopy(this.fileData, srcPos, outData, dstPos, this.extraSize);
        srcPos += this.extraSize;
      }
      else
      {
        System.arraycopy(this.fileData, srcPos + this.trailerSize + (this.frameSize + 12) * column,
                outData, dstPos, this.frameSize + 12);
        fixChunkCrc(outData, this.headerSize);
        dstPos += this.frameSize + 12;
        newDstPos = dstPos;
      }
      dstPos = newDstPos;
      // The copy skips the row's 8 size bytes and takes its length, type, data and CRC.
      System.arraycopy(this.fileData, chunkStart + 8, outData, dstPos, 12 + chunkLength);
      dstPos += 12 + chunkLength;
      // srcPos now points at the trailer block in either branch.
      System.arraycopy(this.fileData, srcPos, outData, dstPos, this.trailerSize);

      return Image.createImage(outData, 0, totalSize);
    }
    catch (Exception ex)
    {
      // Any failure, including one after releaseFileData, prints the exception and yields null.
      System.out.print(ex.toString());
    }
    return null;
  }

  public Image[] getImageList()
  {
    // Row-major order: index row*columns+column.
    Image[] images = new Image[getRows() * getColumns()];
    for (int i = 0; i < getRows(); i++)
    {
      for (int j = 0; j < getColumns(); j++)
        images[(i * getColumns() + j)] = loadImage(j, i);
    }
    return images;
  }

  /**
   * All rows for one fixed column.
   */
  public Image[] getRowImages(int column)
  {
    Image[] images = new Image[getRows()];
    for (int i = 0; i < getRows(); i++)
      images[i] = loadImage(column, i);
    return images;
  }

  /**
   * Column-major order: index column*rows+row.
   */
  public Image[] getColumnMajorImages()
  {
    Image[] images = new Image[getRows() * getColumns()];
    for (int i = 0; i < getColumns(); i++)
      for (int j = 0; j < getRows(); j++)
        images[(i * getRows() + j)] = loadImage(i, j);
    return images;
  }

  /**
   * All columns for one fixed row.
   */
  public Image[] getColumnImages(int row)
  {
    Image[] images = new Image[getColumns()];
    for (int i = 0; i < getColumns(); i++)
      images[i] = loadImage(i, row);
    return images;
  }

  /**
   * After this call loadImage returns null and getImageSize throws.
   */
  public void releaseFileData()
  {
    this.fileData = null;
    System.gc();
  }

  /**
   * 重新计算offset处数据块的CRC
   * @return CRC之后的位置
   */
  public static int fixChunkCrc(byte[] data, int offset)
  {
    // 读取数据长度
    int len = readBigEndianInt(data, offset);

    // 计算CRC
    int crc = computeCrc32(data, offset + 4, 4 + len);
    // 写入CRC（大端）
    int i = writeBigEndianInt(data, offset + 4 + 4 + len, crc);


    return i;
  }

  private static int readBigEndianInt(byte[] data, int from)
  {
    return ((data[from + 0] & 0xFF) << 24)
            | ((data[from + 1] & 0xFF) << 16)
            | ((data[from + 2] & 0xFF) << 8)
            | (data[from + 3] & 0xFF);
  }

  /**
   * 计算CRC32校验和
   */
  private static int computeCrc32(byte[] data, int from, int length)
  {
    // This is the reflected CRC-32 polynomial. The 256-entry table is rebuilt on every call.
    int polynomial = 0xEDB88320;
    int[] crcTable = new int[256];
    for (int i = 0; i < 256; i++)
    {
      int crc = i;
      for (int j = 0; j < 8; j++)
      {
        if ((crc & 1) != 0)
        {
          crc = (crc >>> 1) ^ polynomial;
        }
        else
        {
          crc = crc >>> 1;
        }
      }
      crcTable[i] = crc;
    }

    // The register starts at all ones and is inverted at the end. A length of 0 returns 0.
    int crc = ~0;
    int end = from + length;
    for (int i = from; i != end; i++)
    {
      int index = (crc ^ data[i]) & 0xFF;
      crc = crcTable[index] ^ (crc >>> 8);
    }
    return ~crc;
  }

  /**
   * 以大端序写入4字节
   * @return 下一个写入位置
   */
  private static int writeBigEndianInt(byte[] data, int to, int value)
  {
    // High byte first, matching readBigEndianInt.
    data[to + 0] = (byte)(value >>> 24);
    data[to + 1] = (byte)(0xFF & (value >>> 16));
    data[to + 2] = (byte)(0xFF & (value >>> 8));
    data[to + 3] = (byte)value;

    return to + 4;
  }

  private int findPaletteChunk(byte[] data)
  {
    // The scan starts at index 29 and has no upper bound, so if the four marker bytes are absent
    // it runs off the array and throws.
    int i = 29;
    while (true)
    {
      if ((data[i] == 80) && (data[(i + 1)] == 76) && (data[(i + 2)] == 84) && (data[(i + 3)] == 69))
        break;
      i++;
    }
    // Steps back four bytes, from the marker to the length field in front of it.
    return i - 4;
  }
}
