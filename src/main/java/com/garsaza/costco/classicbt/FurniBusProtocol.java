package com.garsaza.costco.classicbt;

public class FurniBusProtocol {

	private static final byte command = (byte) 0xFE; // -2
	private static final byte subcommand = 0x16; // 22
	private byte size;
	private static final byte addr = (byte) 0xE0; // -32

	private int status = -1;
	private int ledCode = 0;
	private BluetoothIO bIO;
	// The header of a message whose body has not fully arrived yet, the body and its bytes read
	private byte[] data = new byte[1];
	private byte[] body = null;
	private int got = 0;

	public FurniBusProtocol(BluetoothIO bIO) {

		this.bIO = bIO;
	}

	/**
	 * Builds an 8-byte frame: a header, command, subcommand, the key in bytes 3 to 6 (most
	 * significant first), and a checksum in byte 7. The header is 4 + (-32) + 1 = -27, whose low
	 * nibble 5 gives the 7 bytes that follow.
	 */
	public byte[] buildBluetoothPackage(int key) {
		byte[] msg = new byte[8];
		size = 0x04;

		if (size + addr + 1 < 128)
			msg[0] = (byte) (size + addr + 1);
		else
			msg[0] = (byte) (size + addr + 1 - 256);

		msg[1] = command;
		msg[2] = subcommand;
		msg[3] = (byte) (key >>> 24);

		msg[4] = (byte) (key >>> 16);

		msg[5] = (byte) (key >>> 8);

		msg[6] = (byte) (key);

		msg[msg.length - 1] = (byte) calcChecksum(msg);
		return msg;
	}

	/**
	 * Adds the signed values of every byte except the last, then inverts the sum. Callers keep
	 * only the low byte.
	 */
	public int calcChecksum(byte[] msg) {
		int checksum = 0;

		for (int i = 0; i < msg.length - 1; i++) {
			checksum = checksum + msg[i];
		}

		checksum = ~checksum;
		return checksum;
	}
	
	public byte[] convertIntToByte(int value, byte[] result)
	{
		result[0]=(byte)(value >>> 24);
		result[1]=(byte)(value >>> 16);
		result[2]=(byte)(value >>> 8);
		result[3]=(byte)value;
		return result;
	}

	public int getStatus() {
		return status;
	}

	public int getLedCode() {
		return ledCode;
	}

	/*
	 * Reads one message and stores the LED code and status
	 * @return 0 on success, a negative value on read or checksum error, -2 while the body is
	 * still arriving: the next call goes on with it
	 */
	public int getLednumberAndStatus()
	{
		/* The low nibble of the first byte is the length of the data
		 * 
		 */
		int sum = 0;
		if (body == null)
		{
			if ((bIO.read(data) < data.length))
			{
				return -1;
			}
			body = new byte[(data[0] & 0x0F) + 2];
			got = 0;
		}

		sum = data[0];
		// A length of len (0 to 15) means len + 2 further bytes: len + 1 body bytes, then the
		// checksum. The header is part of the sum.
		int len = data[0] & 0x0F;
		byte[] rest = new byte[body.length - got];
		int n = bIO.read(rest);
		System.arraycopy(rest, 0, body, got, n);
		if ((got += n) < body.length)
		{
			return -2;
		}
		byte[] msg = body;
		body = null;
		for (int i = 0; i < len + 1; i++)
		{
			sum += msg[i];
		}
		/* After the data the checksum must stand
		 * 
		 */
		if (msg[len + 1] != (byte) (~sum))
		{
			return -3;
		}
		// The LED code comes from msg[2] onward: len - 2 bytes, at most 4. The & 0xFF stops sign
		// extension. On an error return, status and ledCode keep their previous values.
		int lednumber = 0;
		/* LED code is up to 4 bytes long, most significant byte first
		 */
		for (int i = 0; i < len - 2 && i < 4; i++)
		{
			lednumber <<= 8;
			lednumber += (msg[i + 2] & 0xFF);
		}
		if(len > 5)
		{
			status = msg[6];
		}
		else
		{
			status = -1;
		}
			
		ledCode = lednumber;
		return 0;
	}
}
