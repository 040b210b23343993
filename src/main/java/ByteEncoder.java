/*
 * Frames outgoing data as length-prefixed blocks in one byte buffer and parses incoming blocks,
 * with ISAAC streams masking each block's opcode byte. beginBlock reserves two length bytes and
 * puts the opcode at blockStart+2, the write methods append big-endian values at writePos, and
 * finishBlock fills in the length header and moves blockStart to the end of the block. flushBuffer
 * hands bytes 0..blockStart to writeBuffer and resets both positions. On input, processBlock reads
 * a one- or two-byte length into pending, waits until the whole body is available and copies it
 * out. Errors are kept in hasError and errorMessage and thrown by the next flushBuffer; initIsaac
 * must run before decodeOpcode.
 */
import java.io.IOException;

public class ByteEncoder {

   //元数据
   private static String emptyString;        //静态字符串

   static char[] charTable;  //字符表

   private static int[] emptyTable;    //空的表

   /**
    * Indexed by the opcode byte (0 to 255); finishBlock adds one per finished block here and its
    * full framed size to usageSums, but only while bufferSize is at most 10000.
    */
   public static int[] usageCounts;   //使用次数

   public static int[] usageSums;     //使用总和

   public static int initialCount = 0;


   //缓冲区

   public byte[] buffer;    //字节流

   /**
    * The length stays here across calls that return 0 while the body has not fully arrived, so the
    * next call skips the header and goes straight to the body check.
    */
   protected int pending;  // 待读取块的长度，0 表示尚未读到长度

   /**
    * Counts processBlock calls since the last complete block and is compared against limit; it is
    * reset to 0 whenever a block is returned.
    */
   public int readCount;

   protected boolean hasError = false;

   protected String errorMessage = "";

   public int blockStart;

   /**
    * Capacity used when beginBlock allocates the buffer; beginBlock also flushes once blockStart
    * passes four fifths of it, which is 4000 for 5000.
    */
   protected int bufferSize = 5000;

   public int limit;

   /**
    * Starts at 3, just past the two length bytes and the opcode of a block that begins at 0.
    */
   private int writePos = 3;

   /**
    * beginBlock sets this to 8; any other value makes finishBlock advance writePos by one extra
    * byte before it measures the block.
    */
   private int mode = 8;

   public IsaacRandom incomingIsaac;

   protected int flushCount;

   public IsaacRandom outgoingIsaac;

   //字符表

   final int EQUALS = 61;
   final int SEMICOLON = 59;
   final int ASTERISK = 42;
   final int PLUS = 43;
   final int COMMA = 44;
   final int MINUS = 45;
   final int DOT = 46;
   final int SLASH = 47;
   final int BACKSLASH = 92;
   final int SPACE = 32;
   final int PIPE = 124;
   final int QUOTE = 34;

   //设置两个方向的 ISAAC

   public void initIsaac(int[] seed) {
      this.incomingIsaac = new IsaacRandom(seed);
      this.outgoingIsaac = new IsaacRandom(seed);
   }

   //读字节

   public int readByte() throws IOException {
      return this.nextByte();
   }

   //读长整型: 由4个短整型组成，高位在前

   public long readLong() throws IOException {
      // Each short is widened to long before shifting, because an int shift by 48 or 32 would wrap
      // to a shift of 16 or 0.
      return ((long)this.readShort() << 48) + ((long)this.readShort() << 32) + ((long)this.readShort() << 16) + this.readShort();
   }

   //读块

   public void readBlock(int length, int offset, byte[] dest) throws IOException {
   }

   //可读的字节数

   public int available() throws IOException {
      return 0;
   }

   //处理块

   public int processBlock(byte[] block) {
      boolean appletMode = FileArchive.appletMode;

      try {

         //读的次数加1，读的次数要小于等于限制数

         ++this.readCount;

         // When limit is positive and exceeded, the error is recorded and limit doubles without
         // resetting readCount, e.g. limit 10 becomes 20, so the next call with readCount 11
         // passes.
         if(!appletMode && this.limit > 0 && this.readCount > this.limit) {

            this.hasError = true;
            this.errorMessage = emptyString;
            this.limit += this.limit;
            return 0;

            //假如限制数大于0且读的次数大于限制数，则设置hasError和errorMessage，并把限制数加倍
         }

         if(!appletMode && this.pending == 0) {  //假如要等待的字符为0

            int available = this.available();

            if(!appletMode) {

               // Two bytes must be available before reading the header, since a long length needs
               // both.
               if(available >= 2) {

                  this.pending = this.nextByte();

                  if(!appletMode && this.pending >= 160) {

                     // A first byte of 160 or more starts a two-byte length, e.g. bytes 161 and 44
                     // give (161-160)*256+44 = 300; below 160 the byte is the length itself.
                     this.pending = (this.pending - 160) * 256 + this.nextByte();

                     //假如要等待的字符大于等于160，则 this.pending = (this.pending - 160) * 256 + this.nextByte();
                  }

               }

               //假如要读的码大于等于2，则要等待的字符为this.nextByte();
            }
         }

         if(!appletMode && this.pending <= 0) {
            return 0;
         }

         // This exception is caught below, so the caller sees 0 with the error recorded instead of
         // a throw.
         if(this.pending > block.length) {
            throw new IOException("block length " + this.pending + " exceeds buffer size " + block.length);
         }

         // Waits for the whole body; pending is kept so the header is not read again.
         if(!appletMode && this.available() < this.pending) {    //假如可读的字节少于块的长度
            return 0;
         }

         // Long blocks arrive with the body after the two header bytes and are read in one piece.
         if(!appletMode && this.pending >= 160) {

            this.readBlockFrom(this.pending, block);

         } else {
            if(!appletMode) {
               // For a short block the header's second byte carries the last data byte, matching
               // finishBlock: with pending 5 this byte lands in block[4] and the next 4 bytes fill
               // block[0..3].
               block[this.pending - 1] = (byte)this.nextByte();

               if(appletMode) {
                  int size = this.pending;
                  this.pending = 0;
                  this.readCount = 0;

                  return size;
               }
            }

            // The check for more than one byte skips a zero-length read when the block holds only
            // its opcode.
            if(appletMode ? this.limit > this.pending : this.pending > 1) {
               this.readBlockFrom(this.pending - 1, block);
            }
         }

         // Clearing pending makes the next call read a fresh header.
         int length = this.pending;
         this.pending = 0;
         this.readCount = 0;
         return length;

         //捕获异常, 设置hasError和errorMessage
      } catch (IOException ex) {
         this.hasError = true;
         this.errorMessage = ex.getMessage();

         return 0;
      }
   }

   //写短整数

   public void writeShort(int value) {
      // Big-endian, high byte first; writing past the buffer end throws
      // ArrayIndexOutOfBoundsException.
      this.buffer[this.writePos++] = (byte)(value >> 8);
      this.buffer[this.writePos++] = (byte)value;
   }

   //写字节

   public void writeByte(int value) {
      this.buffer[this.writePos++] = (byte)value;
   }

   //写整数

   public void writeInt(int value) {
      this.buffer[this.writePos++] = (byte)(value >> 24);
      this.buffer[this.writePos++] = (byte)(value >> 16);
      this.buffer[this.writePos++] = (byte)(value >> 8);
      this.buffer[this.writePos++] = (byte)value;
   }

   //写字节

   public void writeBytes(byte[] source, int offset, int length) {
      int count = 0;

      while(count < length) {
         this.buffer[this.writePos++] = source[offset + count];
         ++count;
         if(FileArchive.appletMode) {
            break;
         }
      }

   }

   //解码收到的操作码

   public int decodeOpcode(int opcode) {
      // Subtraction binds tighter than &, so this is (opcode - next) & 255, which undoes the
      // sender's addition when both streams are in step: with ISAAC value 300, opcode 10 is sent
      // as 54 and 54-300 masked to 8 bits gives 10 again.
      return opcode - this.incomingIsaac.nextInt() & 255;
   }

   //假如缓冲区有待处理块

   public boolean hasPendingBlock() {
      // True when at least one finished block sits in the buffer waiting for flushBuffer.
      int state = this.blockStart;

      if(!FileArchive.appletMode) {
         state = this.blockStart > 0 ? 1 : 0;
      }

      return (state & 1) != 0;
   }

   //结束块

   public void finishBlock() {
      boolean appletMode = FileArchive.appletMode;

      // With no outgoing stream set, the opcode goes out unmasked.
      if(!appletMode && this.outgoingIsaac != null) {

         //用 outgoingIsaac 混淆操作码

         int opcode = this.buffer[this.blockStart + 2] & 255;

         this.buffer[this.blockStart + 2] = (byte) (opcode + this.outgoingIsaac.nextInt());
      }

      int size;

      if(!appletMode) {

         if(this.mode != 8) {
            ++this.writePos;
         }

         // Counts the opcode and the data: a block begun at 0 with 4 data bytes has writePos 7, so
         // size is 5.
         size = this.writePos - this.blockStart - 2;  //去掉2字节长度头后的块长度

         if(size >= 160) {

            // A size of 300 is written as 161 and 44, the pair processBlock decodes; the block
            // then takes size+2 bytes.
            this.buffer[this.blockStart] = (byte)(160 + size / 256);       //长度大于等于160时用两个字节写长度

            this.buffer[this.blockStart + 1] = (byte)(size & 255);

            if(appletMode) {

               this.buffer[this.blockStart] = (byte)size;
               --this.writePos;
               this.buffer[this.blockStart + 1] = this.buffer[this.writePos];
            }

         } else {

            //长度只占一个字节，把最后一个数据字节移到第二个字节的位置
            this.buffer[this.blockStart] = (byte)size;
            // Dropping the last byte into the header slot makes a short block take size+1 bytes,
            // e.g. 6 bytes at 0..5 for size 5.
            --this.writePos;
            this.buffer[this.blockStart + 1] = this.buffer[this.writePos];
         }

      } else {
         this.buffer[this.blockStart + 1] = this.buffer[this.writePos];
      }

      if(!appletMode && this.bufferSize <= 10000) {  //记录使用次数和使用总和

         int opcode = this.buffer[this.blockStart + 2] & 255;   //操作码
         ++usageCounts[opcode];
         // Measured after the header adjustment, so this is the number of bytes the block takes in
         // the buffer.
         usageSums[opcode] += this.writePos - this.blockStart;
      }

      // The next beginBlock writes its header right after this block.
      this.blockStart = this.writePos;
   }

   //写长整数
   public void writeLong(long value) {
      this.writeInt((int)(value >> 32));   //前4个字节
      // High four bytes first, so the long stays big-endian across both ints.
      this.writeInt((int)value);   //后4个字节
   }

   //读短整数

   public int readShort() throws IOException {
      // High byte first; the result is only a 16-bit value when readByte returns 0 to 255.
      return this.readByte() * 256 + this.readByte();
   }

   //读指令块

   public void readBlockFrom(int length, byte[] dest) throws IOException {
      this.readBlock(length, 0, dest);
   }

   //开始缓冲区指令块

   public void beginBlock(int opcode) {

      boolean appletMode = FileArchive.appletMode;

      // An exception from this flush is recorded rather than thrown, so beginBlock still goes on
      // to start the block.
      if(!appletMode && this.blockStart > this.bufferSize * 4 / 5) {
         try {
            this.flushBuffer(0);   //假如使用空间大于4/5,则执行刷新缓冲

         } catch (IOException ex) {
            this.hasError = true;
            this.errorMessage = ex.getMessage();
         }
      }

      if(!appletMode) {
         if(this.buffer == null) {
            this.buffer = new byte[this.bufferSize];  //初始化缓冲区
         }

         this.buffer[this.blockStart + 2] = (byte)opcode;  //写入操作码, [0] 和 [1] 留给长度
      }

      this.buffer[this.blockStart + 3] = 0;  //清空第一个数据字节

      this.writePos = this.blockStart + 3;   //数据从操作码之后开始写

      this.mode = 8;
   }

   //写字符串

   public void writeString(String text) {
      // Uses the deprecated String.getBytes overload, which keeps only the low 8 bits of each
      // char; no length or terminator is written, so the reader must know where the text ends.
      text.getBytes(0, text.length(), this.buffer, this.writePos);
      this.writePos += text.length();
   }

   //刷新缓冲区

   public void flushBuffer(int threshold) throws IOException {

      boolean appletMode = FileArchive.appletMode;

      int state = this.hasError ? 1 : 0;

      if(!appletMode) {

         // A recorded error discards every unsent block, is cleared so it is thrown only once, and
         // then surfaces as an IOException.
         if(state != 0) { //假如有异常

            this.blockStart = 0;

            this.writePos = 3;

            this.hasError = false;

            throw new IOException(this.errorMessage);
         }

         ++this.flushCount;

         // flushCount counts calls until data is written; with threshold 3 the first two calls
         // return early and the third writes, while threshold 0 or 1 writes on every call.
         if(this.flushCount < threshold) {
            return;
         }

         state = this.blockStart;
      }

      if(state > 0) {
         this.flushCount = 0;
         // Only finished blocks up to blockStart are sent; a block begun but not finished is lost
         // by the reset below.
         this.writeBuffer(this.buffer, 0, this.blockStart);
      }

      this.blockStart = 0;

      this.writePos = 3;
   }

   //写缓冲区缓冲数据

   public void writeBuffer(byte[] data, int offset, int length) throws IOException {
   }

   //下个字节

   public int nextByte() throws IOException {
      return 0;
   }

   //完成

   public void finish() throws IOException {
      // Closes the open block before an unconditional flush, so all buffered blocks, including the
      // last one, are written.
      this.finishBlock();

      this.flushBuffer(0);
   }

   public void init() {
   }

   static {

         char[] chars = "".toCharArray();

         //字符流解密

         int length = chars.length;
         int index = 0;
         int end = length;
         char[] source = chars;
         boolean checkBounds;
         if(length != 1) {
            checkBounds = true;
         } else {
            checkBounds = false;
         }

         while(true) {
            if(!checkBounds) {
               char[] target = source;
               int position = index;

               while(true) {
                  char current = target[position];
                  byte key;
                  switch(index % 5) {
                  case 0:
                     key = 85;
                     break;
                  case 1:
                     key = 28;
                     break;
                  case 2:
                     key = 26;
                     break;
                  case 3:
                     key = 28;
                     break;
                  default:
                     key = 61;
                  }

                  target[position] = (char)(current ^ key);
                  ++index;
                  if(end != 0) {
                     break;
                  }

                  target = source;
                  position = end;
               }

               checkBounds = true;
            } else {
               if(end > index) {
                  checkBounds = false;
                  continue;
               }

               emptyString = (new String(source)).intern();
               break;
            }
         }

      emptyTable = new int[0];
      usageCounts = new int[256]; //块使用次数
      usageSums = new int[256];   //块使用总和
      charTable = new char[256];
      // Each entry 0 to 255 maps to the char with the same code.
      for(int i = 0; i < 256; ++i) {
         charTable[i] = (char)i;
      }

      charTable[61] = 61;   //等号
      charTable[59] = 59;   //分号
      charTable[42] = 42;   //星号
      charTable[43] = 43;   //加号
      charTable[44] = 44;   //逗号
      charTable[45] = 45;   //减号
      charTable[46] = 46;
      charTable[47] = 47;
      charTable[92] = 92;
      charTable[124] = 124;
      charTable[33] = 33;  //感叹号
      charTable[34] = 34;

   }
}
