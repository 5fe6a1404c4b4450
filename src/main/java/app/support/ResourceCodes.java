/*
 * Holds two static lookup tables that are filled once, when the class is first initialised.
 * codeToLabel maps each code from f001 to f100 to a label from #1 to #100, and labelToCode holds
 * the same pairs the other way round. The codes are padded to three digits and the labels carry
 * the plain number, so f007 pairs with #7 and f100 with #100. Both maps are public static fields
 * that are not final, so other code can replace or change them. Nothing links the two maps after
 * loading, so an entry put into one does not appear in the other. Looking up any key outside these
 * hundred pairs returns null.
 */
package app.support;

import java.util.HashMap;
import java.util.Map;

/**
 * code与标签对照表
 */
public class ResourceCodes {
    /**
     * code值对应标签
     */
    public static Map<String, String> codeToLabel;

    /**
     * 标签值对应code
     */
    public static Map<String, String> labelToCode;

    static {
        // Filled first. Each key is the letter f followed by the number padded with zeros to three
        // digits, and each value is a hash sign followed by the unpadded number.
        codeToLabel = new HashMap<>();
        // For example, get("f001") returns "#1", while get("f1") and get("F001") return null,
        // because keys must match exactly, including case and padding.
        codeToLabel.put("f001", "#1");
        codeToLabel.put("f002", "#2");
        codeToLabel.put("f003", "#3");
        codeToLabel.put("f004", "#4");
        codeToLabel.put("f005", "#5");
        codeToLabel.put("f006", "#6");
        codeToLabel.put("f007", "#7");
        codeToLabel.put("f008", "#8");
        codeToLabel.put("f009", "#9");
        // From f010 onwards the padding shrinks to one zero, so f010 gives #10 and f099 gives #99.
        codeToLabel.put("f010", "#10");
        codeToLabel.put("f011", "#11");
        codeToLabel.put("f012", "#12");
        codeToLabel.put("f013", "#13");
        codeToLabel.put("f014", "#14");
        codeToLabel.put("f015", "#15");
        codeToLabel.put("f016", "#16");
        codeToLabel.put("f017", "#17");
        codeToLabel.put("f018", "#18");
        codeToLabel.put("f019", "#19");
        codeToLabel.put("f020", "#20");
        codeToLabel.put("f021", "#21");
        codeToLabel.put("f022", "#22");
        codeToLabel.put("f023", "#23");
        codeToLabel.put("f024", "#24");
        codeToLabel.put("f025", "#25");
        codeToLabel.put("f026", "#26");
        codeToLabel.put("f027", "#27");
        codeToLabel.put("f028", "#28");
        codeToLabel.put("f029", "#29");
        codeToLabel.put("f030", "#30");
        codeToLabel.put("f031", "#31");
        codeToLabel.put("f032", "#32");
        codeToLabel.put("f033", "#33");
        codeToLabel.put("f034", "#34");
        codeToLabel.put("f035", "#35");
        codeToLabel.put("f036", "#36");
        codeToLabel.put("f037", "#37");
        codeToLabel.put("f038", "#38");
        codeToLabel.put("f039", "#39");
        // f040 maps to #40. A HashMap keeps no insertion order, so iterating over this map does
        // not visit the codes from f001 upwards.
        codeToLabel.put("f040", "#40");
        codeToLabel.put("f041", "#41");
        codeToLabel.put("f042", "#42");
        codeToLabel.put("f043", "#43");
        codeToLabel.put("f044", "#44");
        codeToLabel.put("f045", "#45");
        codeToLabel.put("f046", "#46");
        codeToLabel.put("f047", "#47");
        codeToLabel.put("f048", "#48");
        codeToLabel.put("f049", "#49");
        codeToLabel.put("f050", "#50");
        codeToLabel.put("f051", "#51");
        codeToLabel.put("f052", "#52");
        codeToLabel.put("f053", "#53");
        codeToLabel.put("f054", "#54");
        codeToLabel.put("f055", "#55");
        codeToLabel.put("f056", "#56");
        codeToLabel.put("f057", "#57");
        codeToLabel.put("f058", "#58");
        codeToLabel.put("f059", "#59");
        codeToLabel.put("f060", "#60");
        codeToLabel.put("f061", "#61");
        codeToLabel.put("f062", "#62");
        codeToLabel.put("f063", "#63");
        codeToLabel.put("f064", "#64");
        codeToLabel.put("f065", "#65");
        codeToLabel.put("f066", "#66");
        codeToLabel.put("f067", "#67");
        codeToLabel.put("f068", "#68");
        codeToLabel.put("f069", "#69");
        codeToLabel.put("f070", "#70");
        codeToLabel.put("f071", "#71");
        codeToLabel.put("f072", "#72");
        codeToLabel.put("f073", "#73");
        codeToLabel.put("f074", "#74");
        codeToLabel.put("f075", "#75");
        codeToLabel.put("f076", "#76");
        codeToLabel.put("f077", "#77");
        codeToLabel.put("f078", "#78");
        codeToLabel.put("f079", "#79");
        codeToLabel.put("f080", "#80");
        codeToLabel.put("f081", "#81");
        codeToLabel.put("f082", "#82");
        codeToLabel.put("f083", "#83");
        codeToLabel.put("f084", "#84");
        codeToLabel.put("f085", "#85");
        codeToLabel.put("f086", "#86");
        codeToLabel.put("f087", "#87");
        codeToLabel.put("f088", "#88");
        codeToLabel.put("f089", "#89");
        codeToLabel.put("f090", "#90");
        codeToLabel.put("f091", "#91");
        codeToLabel.put("f092", "#92");
        codeToLabel.put("f093", "#93");
        codeToLabel.put("f094", "#94");
        codeToLabel.put("f095", "#95");
        codeToLabel.put("f096", "#96");
        codeToLabel.put("f097", "#97");
        codeToLabel.put("f098", "#98");
        codeToLabel.put("f099", "#99");
        // The last code, f100, needs no padding. There is no f000 and no f101, so this map ends up
        // with exactly 100 entries.
        codeToLabel.put("f100", "#100");

        // The inverse map is written out entry by entry rather than derived from codeToLabel. The
        // two maps agree only while both lists are edited together, pair for pair.
        labelToCode = new HashMap<>();
        // For example, get("#1") returns "f001", while a label without the hash sign such as "1",
        // or a padded one such as "#01", returns null.
        labelToCode.put("#1", "f001");
        labelToCode.put("#2", "f002");
        labelToCode.put("#3", "f003");
        labelToCode.put("#4", "f004");
        labelToCode.put("#5", "f005");
        labelToCode.put("#6", "f006");
        labelToCode.put("#7", "f007");
        labelToCode.put("#8", "f008");
        labelToCode.put("#9", "f009");
        // Two-digit labels map back to codes with a single padding zero, so #10 gives f010 and #99
        // gives f099.
        labelToCode.put("#10", "f010");
        labelToCode.put("#11", "f011");
        labelToCode.put("#12", "f012");
        labelToCode.put("#13", "f013");
        labelToCode.put("#14", "f014");
        labelToCode.put("#15", "f015");
        labelToCode.put("#16", "f016");
        labelToCode.put("#17", "f017");
        labelToCode.put("#18", "f018");
        labelToCode.put("#19", "f019");
        labelToCode.put("#20", "f020");
        labelToCode.put("#21", "f021");
        labelToCode.put("#22", "f022");
        labelToCode.put("#23", "f023");
        labelToCode.put("#24", "f024");
        labelToCode.put("#25", "f025");
        labelToCode.put("#26", "f026");
        labelToCode.put("#27", "f027");
        labelToCode.put("#28", "f028");
        labelToCode.put("#29", "f029");
        labelToCode.put("#30", "f030");
        labelToCode.put("#31", "f031");
        labelToCode.put("#32", "f032");
        labelToCode.put("#33", "f033");
        labelToCode.put("#34", "f034");
        labelToCode.put("#35", "f035");
        labelToCode.put("#36", "f036");
        labelToCode.put("#37", "f037");
        labelToCode.put("#38", "f038");
        labelToCode.put("#39", "f039");
        labelToCode.put("#40", "f040");
        labelToCode.put("#41", "f041");
        labelToCode.put("#42", "f042");
        labelToCode.put("#43", "f043");
        labelToCode.put("#44", "f044");
        labelToCode.put("#45", "f045");
        labelToCode.put("#46", "f046");
        labelToCode.put("#47", "f047");
        labelToCode.put("#48", "f048");
        labelToCode.put("#49", "f049");
        labelToCode.put("#50", "f050");
        labelToCode.put("#51", "f051");
        labelToCode.put("#52", "f052");
        labelToCode.put("#53", "f053");
        labelToCode.put("#54", "f054");
        labelToCode.put("#55", "f055");
        labelToCode.put("#56", "f056");
        labelToCode.put("#57", "f057");
        labelToCode.put("#58", "f058");
        labelToCode.put("#59", "f059");
        labelToCode.put("#60", "f060");
        labelToCode.put("#61", "f061");
        labelToCode.put("#62", "f062");
        labelToCode.put("#63", "f063");
        labelToCode.put("#64", "f064");
        labelToCode.put("#65", "f065");
        labelToCode.put("#66", "f066");
        labelToCode.put("#67", "f067");
        labelToCode.put("#68", "f068");
        labelToCode.put("#69", "f069");
        labelToCode.put("#70", "f070");
        labelToCode.put("#71", "f071");
        labelToCode.put("#72", "f072");
        labelToCode.put("#73", "f073");
        labelToCode.put("#74", "f074");
        labelToCode.put("#75", "f075");
        labelToCode.put("#76", "f076");
        labelToCode.put("#77", "f077");
        labelToCode.put("#78", "f078");
        labelToCode.put("#79", "f079");
        labelToCode.put("#80", "f080");
        labelToCode.put("#81", "f081");
        labelToCode.put("#82", "f082");
        labelToCode.put("#83", "f083");
        labelToCode.put("#84", "f084");
        labelToCode.put("#85", "f085");
        labelToCode.put("#86", "f086");
        labelToCode.put("#87", "f087");
        labelToCode.put("#88", "f088");
        labelToCode.put("#89", "f089");
        labelToCode.put("#90", "f090");
        labelToCode.put("#91", "f091");
        labelToCode.put("#92", "f092");
        labelToCode.put("#93", "f093");
        labelToCode.put("#94", "f094");
        labelToCode.put("#95", "f095");
        labelToCode.put("#96", "f096");
        labelToCode.put("#97", "f097");
        labelToCode.put("#98", "f098");
        labelToCode.put("#99", "f099");
        // This last pair, #100 to f100, completes the inverse table. Each map now holds 100 keys,
        // and every value in one map is a key in the other.
        labelToCode.put("#100", "f100");
    }
}
