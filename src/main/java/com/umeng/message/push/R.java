package com.umeng.message.push;

public final class R
{
  private R()
  {
  }

  public static final class color
  {
    public static int upush_notification_content_color = 2131100574;
    public static int upush_notification_title_color = 2131100575;

    private color()
    {
    }
  }

  public static final class id
  {
    public static int upush_notification_app_name = 2131362902;
    public static int upush_notification_banner = 2131362903;
    public static int upush_notification_content = 2131362904;
    public static int upush_notification_content_layout = 2131362905;
    public static int upush_notification_date = 2131362906;
    public static int upush_notification_large_iv = 2131362907;
    public static int upush_notification_shade_iv = 2131362908;
    public static int upush_notification_small_icon = 2131362909;
    public static int upush_notification_title = 2131362910;
    public static int upush_notification_top_layout = 2131362911;

    private id()
    {
    }
  }

  public static final class layout
  {
    public static int upush_notification_banner_layout = 2131558695;
    public static int upush_notification_shade_layout = 2131558696;

    private layout()
    {
    }
  }

  public static final class string
  {
    public static int app_name = 2131951796;

    private string()
    {
    }
  }
}
