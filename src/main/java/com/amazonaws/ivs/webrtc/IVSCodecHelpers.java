/*
 * Translates Android MediaCodec profile/level descriptors into the string parameter maps used for
 * codec negotiation, and, for H.264, turns a profile-level-id string back into a descriptor.
 * getCodecParamsForProfileLevel picks a per-codec builder, and each builder assembles its map from
 * small profile, tier and level lookups. Unknown constants fall back to fixed defaults rather than
 * failing. getH264ProfileLevelFromString parses the six-character id that
 * getH264ProfileLevelIdString emits, so the two must stay in step. getSortedCodecProfiles reduces
 * a codec's advertised capabilities to one entry per profile, keeping the highest level.
 */
package com.amazonaws.ivs.webrtc;

import android.media.MediaCodecInfo;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class IVSCodecHelpers {
  /**
   * Only H264 and VP8 are listed, although getCodecParamsForProfileLevel also builds maps for
   * H265, AV1 and VP9.
   */
  static final VideoCodecMimeType[] SUPPORTED_CODEC_TYPES = {VideoCodecMimeType.H264, VideoCodecMimeType.VP8};
  /**
   * H265 support is limited to the Main profile, and the array holds boxed Integers rather than
   * ints.
   */
  static final Integer[] SUPPORTED_H265_PROFILES = {
      MediaCodecInfo.CodecProfileLevel.HEVCProfileMain};

  /**
   * Maps the AV1 level constant to a level index string; index 5 is produced only by the fallback
   * after the switch, which is where AV1Level31 lands, so the indices in the cases skip from 4 to
   * 6.
   */
  static String getAV1LevelString(final MediaCodecInfo.CodecProfileLevel profileLevel) {
    switch (profileLevel.level) {
      case MediaCodecInfo.CodecProfileLevel.AV1Level2:
        return "0";
      case MediaCodecInfo.CodecProfileLevel.AV1Level21:
        return "1";
      case MediaCodecInfo.CodecProfileLevel.AV1Level22:
        return "2";
      case MediaCodecInfo.CodecProfileLevel.AV1Level23:
        return "3";
      case MediaCodecInfo.CodecProfileLevel.AV1Level3:
        return "4";
      case MediaCodecInfo.CodecProfileLevel.AV1Level32:
        return "6";
      case MediaCodecInfo.CodecProfileLevel.AV1Level33:
        return "7";
      case MediaCodecInfo.CodecProfileLevel.AV1Level4:
        return "8";
      case MediaCodecInfo.CodecProfileLevel.AV1Level41:
        return "9";
      case MediaCodecInfo.CodecProfileLevel.AV1Level42:
        return "10";
      case MediaCodecInfo.CodecProfileLevel.AV1Level43:
        return "11";
      case MediaCodecInfo.CodecProfileLevel.AV1Level5:
        return "12";
      case MediaCodecInfo.CodecProfileLevel.AV1Level51:
        return "13";
      case MediaCodecInfo.CodecProfileLevel.AV1Level52:
        return "14";
      case MediaCodecInfo.CodecProfileLevel.AV1Level53:
        return "15";
      case MediaCodecInfo.CodecProfileLevel.AV1Level6:
        return "16";
      case MediaCodecInfo.CodecProfileLevel.AV1Level61:
        return "17";
      case MediaCodecInfo.CodecProfileLevel.AV1Level62:
        return "18";
      case MediaCodecInfo.CodecProfileLevel.AV1Level63:
        return "19";
      case MediaCodecInfo.CodecProfileLevel.AV1Level7:
        return "20";
      case MediaCodecInfo.CodecProfileLevel.AV1Level71:
        return "21";
      case MediaCodecInfo.CodecProfileLevel.AV1Level72:
        return "22";
      case MediaCodecInfo.CodecProfileLevel.AV1Level73:
        return "23";
    }

    // AV1Level31 and unknown levels map to index 5
    return "5";
  }

  /**
   * Builds a new map on each call with the keys profile, level-idx and tier, each taken from a
   * helper lookup; for AV1ProfileMain10 at AV1Level4 it yields profile 2, level-idx 8 and tier 0.
   */
  static Map<String, String> getAV1ParamsForProfileLevel(
      MediaCodecInfo.CodecProfileLevel profileLevel) {
    final String profile = IVSCodecHelpers.getAV1ProfileString(profileLevel);
    final String tier = IVSCodecHelpers.getAV1TierString(profileLevel);
    final String level = IVSCodecHelpers.getAV1LevelString(profileLevel);

    Map<String, String> params = new HashMap<>();

    params.put("profile", profile);
    params.put("level-idx", level);
    params.put("tier", tier);

    return params;
  }

  /**
   * Only AV1ProfileMain10 yields 2; Main8 and every other or unknown profile fall through to 1.
   */
  static String getAV1ProfileString(final MediaCodecInfo.CodecProfileLevel profileLevel) {
    switch (profileLevel.profile) {
      case MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10:
        return "2";
      case MediaCodecInfo.CodecProfileLevel.AV1ProfileMain8:
      default:
        return "1";
    }
  }

  /**
   * The switch has only a default branch, so the result is 0 for every input; the profile field is
   * read but does not change it.
   */
  static String getAV1TierString(final MediaCodecInfo.CodecProfileLevel profileLevel) {
    switch (profileLevel.profile) {
      default:
        return "0";
    }
  }

  /**
   * Dispatches on the MIME type; VP8, VP9 and any other type each get a new empty HashMap, so an
   * empty result is never shared between calls.
   */
  static Map<String, String> getCodecParamsForProfileLevel(
      VideoCodecMimeType type, MediaCodecInfo.CodecProfileLevel profileLevel) {
    switch (type) {
      case H264:
        return getH264ParamsForProfileLevel(profileLevel);
      case H265:
        return getH265ParamsForProfileLevel(profileLevel);
      case AV1:
        return getAV1ParamsForProfileLevel(profileLevel);
      case VP8: // this returns empty params
        return new HashMap<>();
      case VP9: // this returns empty params
        return new HashMap<>();
      default:
        return new HashMap<>();
    }
  }

  /**
   * packetization-mode and level-asymmetry-allowed are fixed at 1; only profile-level-id depends
   * on the input, and it is the empty string when the profile is not one of the five handled by
   * getH264ProfileLevelIdString.
   */
  static Map<String, String> getH264ParamsForProfileLevel(
      MediaCodecInfo.CodecProfileLevel profileLevel) {
    final String profileIdLevel = IVSCodecHelpers.getH264ProfileLevelIdString(profileLevel);

    Map<String, String> params = new HashMap<>();

    params.put("packetization-mode", "1");
    params.put("profile-level-id", profileIdLevel);
    params.put("level-asymmetry-allowed", "1");

    return params;
  }

  /**
   * Always true, so both fallback paths in getH264ProfileLevelFromString keep the Constrained
   * Baseline and level 3.1 defaults, and neither returns null.
   */
  static private final boolean H264_FORCE_LEVEL_31 = true;

  /**
   * Parses an SDP profile-level-id: the first four characters select the profile and the next two
   * the level, each by exact, case-sensitive string match, and characters past the sixth are
   * ignored. A null argument throws NullPointerException at the length check. For example "64001f"
   * gives AVCProfileHigh at AVCLevel31, the same pair that getH264ProfileLevelIdString renders
   * back as "64001f".
   */
  public static MediaCodecInfo.CodecProfileLevel getH264ProfileLevelFromString(
      final String sdpProfileLevelId) {
    int profile;
    int level;
    MediaCodecInfo.CodecProfileLevel result = new MediaCodecInfo.CodecProfileLevel();

    // Defaults are set up front so every fallback path can return this object unchanged: an
    // unmatched prefix keeps Constrained Baseline and an unmatched level keeps 3.1.
    result.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline;
    result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;

    // Shorter ids cannot hold both parts; with the flag set the default pair is returned, so
    // "42e0" alone yields Constrained Baseline at level 3.1.
    if (sdpProfileLevelId.length() < 6) {
      if (H264_FORCE_LEVEL_31) {
        return result;
      }

      return null;
    }

    final String profileStr = sdpProfileLevelId.substring(0, 4);
    final String levelStr = sdpProfileLevelId.substring(4, 6);

    // Only these five prefixes are recognised; an uppercase form such as "42E0" misses every case
    // and becomes -1.
    switch (profileStr) {
      case "42e0":
        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline;
        break;
      case "4d00":
        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
        break;

      case "6400":
        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        break;

      case "4200":
        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        break;

      case "640c":
        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh;
        break;

      default:
        profile = -1;
        break;
    }

    // AVCProfileConstrainedBaseline has no case here because result already holds it; both "42e0"
    // and an unknown prefix (-1) land in default and keep that value.
    switch (profile) {
      case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
        result.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
        result.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
        break;

      case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
        result.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        break;

      case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh:
        result.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh;
        break;

      default:
        // keep the default profile
    }

    // Lowercase two-character level codes; for example "29" maps to AVCLevel41 and "1f" to
    // AVCLevel31, while unlisted codes become -1.
    switch (levelStr) {
      case "0a":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
        break;
      case "0b":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel11;
        break;
      case "0c":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel12;
        break;
      case "0d":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel13;
        break;
      case "14":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel2;
        break;
      case "15":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel21;
        break;
      case "16":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel22;
        break;
      case "1e":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
        break;
      case "1f":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        break;
      case "20":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel32;
        break;
      case "28":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        break;
      case "29":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        break;
      case "2a":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        break;
      case "32":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel5;
        break;
      case "33":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        break;
      case "34":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        break;
      case "3c":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel6;
        break;
      case "3d":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel61;
        break;
      case "3e":
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
        break;
      default:
        level = -1;
        break;
    }

    // Copies the parsed level into result; -1 reaches default, where the flag makes it break and
    // keep level 3.1 instead of returning null.
    switch (level) {
      case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel11;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel12;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel13;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel2;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel21;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel32;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel5;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel52:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel6:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel6;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel61:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel61;
        break;
      case MediaCodecInfo.CodecProfileLevel.AVCLevel62:
        result.level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
        break;
      default:
        if (H264_FORCE_LEVEL_31) {
          break;
        } else {
          return null;
        }
    }

    return result;
  }

  /**
   * Renders the profile as its four-character prefix and then appends the level; the level field
   * of the input is never read.
   */
  static String getH264ProfileLevelIdString(MediaCodecInfo.CodecProfileLevel profileLevel) {
    String profileIdLevel = "";

    switch (profileLevel.profile) {
      case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh:
        profileIdLevel = "640c";
        break;

      case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
        profileIdLevel = "6400";
        break;

      case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
        profileIdLevel = "4d00";
        break;

      case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline:
        profileIdLevel = "42e0";
        break;

      case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
        profileIdLevel = "4200";
        break;
    }

    // An unhandled profile returns the empty string at once, without the level suffix.
    if (profileIdLevel.isEmpty()) {
      return profileIdLevel;
    }

    // The level is always advertised as 3.1
    profileIdLevel += Integer.toHexString(31);

    // Integer.toHexString(31) is "1f", so AVCProfileMain gives "4d001f" whatever level the codec
    // reported.
    return profileIdLevel;
  }

  /**
   * Each returned value is thirty times the level number, so level 4.1 gives 123. Main and high
   * tier map alike because the tier is reported separately by getH265TierString. Level 1 of either
   * tier and any unknown level fall through to 30.
   */
  static String getH265LevelString(MediaCodecInfo.CodecProfileLevel profileLevel) {
    switch (profileLevel.level) {
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel2:
      case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel2:
        return "60";
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel21:
      case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel21:
        return "63";
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel3:
      case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3:
        return "90";
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel31:
      case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31:
        return "93";
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel4:
      case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4:
        return "120";
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel41:
      case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41:
        return "123";
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel5:
      case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5:
        return "150";
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel51:
      case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51:
        return "153";
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel52:
      case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel52:
        return "156";
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel6:
      case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel6:
        return "180";
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel61:
      case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel61:
        return "183";
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel62:
      case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62:
        return "186";
    }

    return "30";
  }

  /**
   * Combines the profile, tier and level lookups, and tx-mode is always SRST; for
   * HEVCProfileMain10 at HEVCHighTierLevel5 the map holds profile-id 2, tier-flag 1 and level-id
   * 150.
   */
  static Map<String, String> getH265ParamsForProfileLevel(
      MediaCodecInfo.CodecProfileLevel profileLevel) {
    final String profile = IVSCodecHelpers.getH265ProfileString(profileLevel);
    final String tier = IVSCodecHelpers.getH265TierString(profileLevel);
    final String level = IVSCodecHelpers.getH265LevelString(profileLevel);

    Map<String, String> params = new HashMap<>();

    params.put("level-id", level);
    params.put("profile-id", profile);
    params.put("tier-flag", tier);
    params.put("tx-mode", "SRST");

    return params;
  }

  /**
   * Main10, Main10HDR10 and Main10HDR10Plus map to 2, 3 and 4; Main and any other profile default
   * to 1.
   */
  static String getH265ProfileString(final MediaCodecInfo.CodecProfileLevel profileLevel) {
    switch (profileLevel.profile) {
      case MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10:
        return "2";
      case MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10:
        return "3";
      case MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus:
        return "4";
    }

    return "1";
  }

  /**
   * The tier is read from the level field, since Android encodes tier in the level constants; any
   * high-tier level gives 1, and all others, including unknown values, give 0.
   */
  static String getH265TierString(final MediaCodecInfo.CodecProfileLevel profileLevel) {
    switch (profileLevel.level) {
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel1:
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel2:
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel21:
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel3:
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel31:
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel4:
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel41:
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel5:
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel51:
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel52:
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel6:
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel61:
      case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel62:
        return "1";
    }

    return "0";
  }

  /**
   * Returns one entry per profile, the one with the highest level. Worked case: entries (profile
   * 1, level 64), (profile 2, level 256) and (profile 2, level 512) sort to (1,64), (2,512),
   * (2,256), and the loop keeps (1,64) and (2,512). An empty profileLevels array yields an empty
   * list.
   */
  static List<MediaCodecInfo.CodecProfileLevel> getSortedCodecProfiles(
      MediaCodecInfo.CodecCapabilities capabilities) {
    // Arrays.copyOf copies only the array, so sorting does not reorder capabilities.profileLevels,
    // but the returned entries are the same CodecProfileLevel objects.
    MediaCodecInfo.CodecProfileLevel[] sortedProfileLevels =
        Arrays.copyOf(capabilities.profileLevels, capabilities.profileLevels.length);
    Arrays.sort(sortedProfileLevels, (pl1, pl2) -> {
      if (pl1.profile != pl2.profile) {
        return Integer.compare(pl1.profile, pl2.profile);
      }
      // Within the same profile, put the highest level first.
      return -Integer.compare(pl1.level, pl2.level);
    });

    // Remove duplicate profiles keeping higher quality profiles
    final SparseBooleanArray tester = new SparseBooleanArray();

    final List<MediaCodecInfo.CodecProfileLevel> uniqueProfileLevels = new ArrayList<>();

    // Relies on the sort order: the first entry seen for each profile has its highest level, and
    // SparseBooleanArray.get returns false for profiles not yet recorded.
    for (MediaCodecInfo.CodecProfileLevel pl : sortedProfileLevels) {
      if (tester.get(pl.profile)) {
        continue;
      }
      tester.put(pl.profile, true);
      uniqueProfileLevels.add(pl);
    }
    return uniqueProfileLevels;
  }
}
