package stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the bike console at the far end of an RFCOMM link: the socket's input is what the
 * bike sends (send), and each write to its output is printed as "bike <- frame". Closing the
 * socket, from either end, makes a blocked read throw, as on Android.
 */
@Implements(BluetoothSocket.class)
public class ShadowBikeSocket extends ShadowBluetoothSocket
{
    private byte[]  m_Pending = new byte[0];
    private boolean m_Closed;
    private boolean m_Waiting;
    private Thread  m_Reader;

    /**
     * The bike sends these characters; one read of the plug-in takes all that is pending.
     */
    public synchronized void send(String frames)
    {
        byte[] data = frames.getBytes(StandardCharsets.US_ASCII);
        byte[] pending = Arrays.copyOf(m_Pending, m_Pending.length + data.length);
        System.arraycopy(data, 0, pending, m_Pending.length, data.length);
        m_Pending = pending;
        notifyAll();
    }

    /**
     * The link drops.
     */
    public void drop() throws IOException
    {
        close();
    }

    /**
     * Waits until the plug-in has read all that the bike sent and waits for more or, once the link
     * is closed, until its reader has ended.
     */
    public void awaitIdle() throws InterruptedException
    {
        Thread reader;
        synchronized(this)
        {
            while(!m_Closed && !(m_Waiting && m_Pending.length == 0))
            {
                wait();
            }
            reader = m_Reader;
        }
        if(m_Closed && reader != null)
        {
            reader.join();
        }
    }

    @Implementation
    @Override
    protected InputStream getInputStream()
    {
        return new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException
            {
                synchronized(ShadowBikeSocket.this)
                {
                    m_Reader = Thread.currentThread();
                    m_Waiting = true;
                    ShadowBikeSocket.this.notifyAll();
                    try
                    {
                        while(!m_Closed && m_Pending.length == 0)
                        {
                            ShadowBikeSocket.this.wait();
                        }
                    }
                    catch(InterruptedException e)
                    {
                        throw new InterruptedIOException();
                    }
                    finally
                    {
                        m_Waiting = false;
                    }
                    if(m_Closed)
                    {
                        throw new IOException("socket closed");
                    }
                    int count = Math.min(length, m_Pending.length);
                    System.arraycopy(m_Pending, 0, buffer, offset, count);
                    m_Pending = Arrays.copyOfRange(m_Pending, count, m_Pending.length);
                    return count;
                }
            }
        };
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream()
    {
        return new OutputStream()
        {
            @Override
            public void write(int b)
            {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length)
            {
                // Nothing is sent to a bike, where Android sends these bytes on the link, and each
                // write prints its own line, so a frame written in pieces shows up split.
                System.out.println("bike <- " + new String(buffer, offset, length, StandardCharsets.US_ASCII));
            }
        };
    }

    @Implementation
    @Override
    protected synchronized void close() throws IOException
    {
        super.close();
        m_Closed = true;
        notifyAll();
    }
}
