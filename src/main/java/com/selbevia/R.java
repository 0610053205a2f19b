package com.selbevia;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020007;

    public static int purple_500 = 0x7f020008;

    public static int purple_700 = 0x7f020009;

    public static int teal_200 = 0x7f02000a;

    public static int teal_700 = 0x7f02000b;

    public static int white = 0x7f02000e;
  }

  public static final class drawable {
    private drawable() {}

    public static int baseline_camera_alt_24 = 0x7f040001;

    public static int baseline_collections_24 = 0x7f040002;

    public static int baseline_group_add_24 = 0x7f040003;

    public static int baseline_image_not_supported_24 = 0x7f040004;

    public static int baseline_library_add_24 = 0x7f040005;

    public static int baseline_remove_24 = 0x7f040006;

    public static int default_plate_1 = 0x7f040007;

    public static int default_plate_2 = 0x7f040008;

    public static int default_plate_3 = 0x7f040009;

    public static int default_user_michael = 0x7f04000a;

    public static int default_user_rachel = 0x7f04000b;

    public static int plate_background = 0x7f040020;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_background = 0x7f080001;

    public static int ic_launcher_foreground = 0x7f080002;

    public static int ic_launcher_round = 0x7f080003;
  }

  public static final class string {
    private string() {}

    public static int add_first_plate = 0x7f090000;

    public static int add_plate = 0x7f090001;

    public static int add_plate_title = 0x7f090002;

    public static int add_user_title = 0x7f090003;

    public static int amount = 0x7f090004;

    public static int app_name = 0x7f090006;

    public static int are_you_sure = 0x7f090007;

    public static int cancel = 0x7f09000f;

    public static int change_meal_count = 0x7f090010;

    public static int change_meal_count_description = 0x7f090011;

    public static int change_total_weight = 0x7f090012;

    public static int default_plate = 0x7f090016;

    public static int default_user_1 = 0x7f090018;

    public static int default_user_2 = 0x7f090019;

    public static int delete = 0x7f09001a;

    public static int delete_plate = 0x7f09001b;

    public static int delete_plate_section = 0x7f09001c;

    public static int delete_user_section = 0x7f09001d;

    public static int done = 0x7f09001e;

    public static int edit = 0x7f090020;

    public static int edit_plate = 0x7f090021;

    public static int edit_user_title = 0x7f090022;

    public static int equally = 0x7f090023;

    public static int exit = 0x7f090024;

    public static int go_back = 0x7f090025;

    public static int gram = 0x7f090026;

    public static int gram_unit = 0x7f090027;

    public static int image_from_camera = 0x7f090028;

    public static int image_from_gallery = 0x7f090029;

    public static int info = 0x7f09002c;

    public static int invalid_amount_setting = 0x7f09002d;

    public static int manage_plates = 0x7f090067;

    public static int manage_plates_description = 0x7f090068;

    public static int manage_plates_info_title = 0x7f090069;

    public static int manage_users = 0x7f09006a;

    public static int manage_users_description = 0x7f09006b;

    public static int manage_users_info_title = 0x7f09006c;

    public static int meal = 0x7f09006d;

    public static int meal_count = 0x7f09006e;

    public static int menu = 0x7f09006f;

    public static int minus = 0x7f090070;

    public static int modifications_won_t_be_saved = 0x7f090071;

    public static int no_plate = 0x7f090073;

    public static int no_user = 0x7f090074;

    public static int ounce = 0x7f090076;

    public static int ounce_unit = 0x7f090077;

    public static int part_ratio = 0x7f090078;

    public static int parts = 0x7f090079;

    public static int people = 0x7f09007a;

    public static int percentage = 0x7f09007b;

    public static int plate_image = 0x7f09007c;

    public static int plate_name = 0x7f09007d;

    public static int plate_name_empty = 0x7f09007e;

    public static int plate_name_too_long = 0x7f09007f;

    public static int plate_weight_with_unit = 0x7f090080;

    public static int plus = 0x7f090081;

    public static int portions = 0x7f090082;

    public static int ratio_mode = 0x7f090085;

    public static int size_limit = 0x7f090087;

    public static int total_weight = 0x7f090091;

    public static int total_weight_description = 0x7f090092;

    public static int total_weight_with_unit = 0x7f090093;

    public static int user_already_exists = 0x7f090094;

    public static int user_name = 0x7f090095;

    public static int user_name_empty = 0x7f090096;

    public static int user_name_too_long = 0x7f090097;
  }

  public static final class style {
    private style() {}

    public static int Theme_Selbevia = 0x7f0a000a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;

    public static int data_extraction_rules = 0x7f0c0001;

    public static int file_paths = 0x7f0c0002;
  }
}
