package com.alvolin.blelib.protocol;

public class MessageReceivedListener
{
  public interface OnMessageReceivedListener
  {
    public abstract void onMessageSent(BleProtocolMessageEventArgs e);
    public abstract void onMessageReceived(BleProtocolMessageEventArgs e);
  }

  /**
   * Holds a single listener; setting another replaces it, and setting null stops all
   * notifications. The event given to the constructor reaches each listener that is set.
   */
  private OnMessageReceivedListener mOnMessageReceivedListener = null;
  private BleProtocolMessageEventArgs mEventArgs = null;

  private void loadData(BleProtocolMessageEventArgs e)
  {
    // With no listener or no event, nothing is delivered.
    if (mOnMessageReceivedListener != null && e != null)
    {
      mOnMessageReceivedListener.onMessageReceived(e);
    }
  }

  public MessageReceivedListener() { }
  public MessageReceivedListener(BleProtocolMessageEventArgs e)
  {
    mEventArgs = e;
    loadData(e);
  }

  public final OnMessageReceivedListener getOnMessageReceivedListener()
  {
    return mOnMessageReceivedListener;
  }

  public void setOnMessageReceivedListener(OnMessageReceivedListener eventListener)
  {
    mOnMessageReceivedListener = eventListener;
    loadData(mEventArgs);
  }
}
