package io.github.elsania.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int pet_icon = 2130968595;
  }

  public static final class raw {
    private raw() {}
    public static int click_press = 2131230720;
    public static int click_release = 2131230721;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131296257;
    public static int appearance = 2131296258;
    public static int assets_failed = 2131296259;
    public static int cancel = 2131296268;
    public static int channel_name = 2131296269;
    public static int click_sound = 2131296270;
    public static int click_sound_builtin = 2131296271;
    public static int click_sound_clear = 2131296272;
    public static int click_sound_failed = 2131296273;
    public static int click_sound_hint = 2131296274;
    public static int click_sound_loading = 2131296275;
    public static int click_sound_pick = 2131296276;
    public static int click_sound_preview = 2131296277;
    public static int click_sound_selected = 2131296278;
    public static int click_sound_source = 2131296279;
    public static int click_sound_volume = 2131296280;
    public static int collision = 2131296283;
    public static int collision_hint = 2131296284;
    public static int collision_restitution = 2131296285;
    public static int companions = 2131296286;
    public static int companions_hint = 2131296287;
    public static int duration_value = 2131296291;
    public static int exit_companion = 2131296292;
    public static int grant_overlay = 2131296293;
    public static int interaction = 2131296296;
    public static int not_running = 2131296356;
    public static int pause = 2131296358;
    public static int paused = 2131296359;
    public static int permission_required = 2131296360;
    public static int pet_size = 2131296361;
    public static int reset = 2131296364;
    public static int reset_message = 2131296365;
    public static int resume = 2131296366;
    public static int running = 2131296367;
    public static int seconds_value = 2131296368;
    public static int settings = 2131296370;
    public static int spawn_companion = 2131296372;
    public static int speech = 2131296373;
    public static int speech_builtin_hint = 2131296374;
    public static int speech_clear = 2131296375;
    public static int speech_duration = 2131296376;
    public static int speech_interval_hint = 2131296377;
    public static int speech_interval_max = 2131296378;
    public static int speech_interval_min = 2131296379;
    public static int speech_phrases = 2131296380;
    public static int speech_phrases_hint = 2131296381;
    public static int speech_save = 2131296382;
    public static int start = 2131296383;
    public static int start_failed = 2131296384;
    public static int stop = 2131296389;
    public static int version = 2131296395;
    public static int wander = 2131296396;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131361792;
  }
}
