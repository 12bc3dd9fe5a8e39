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
   * notifications.
   */
  private OnMessageReceivedListener mOnMessageReceivedListener = null;

  private void loadData(BleProtocolMessageEventArgs e)
  {
    // With no listener set, the event is dropped silently.
    if (mOnMessageReceivedListener != null)
    {
      mOnMessageReceivedListener.onMessageSent(e);
    }
  }

  public MessageReceivedListener() { }
  public MessageReceivedListener(BleProtocolMessageEventArgs e)
  {
    loadData(e);
  }

  public final OnMessageReceivedListener getOnMessageReceivedListener()
  {
    return mOnMessageReceivedListener;
  }

  public void setOnMessageReceivedListener(OnMessageReceivedListener eventListener)
  {
    mOnMessageReceivedListener = eventListener;
  }
}
