/*
 * Maps short shipment status names to numeric codes from 0 to 1035 and back again. getValue gives
 * a constant's code, and GetName finds the name for a code by scanning every constant.
 */
package com.galbelix.hc.Enums;

public enum ShipmentStatus {
    PDEF (0),
    DDEF (8),
    MISS (9),
    INIT (10),
    AIAB (11),
    SVCU (12),
    MDEF (13),
    RFCU (15),
    MODI (18),
    LCON (19),
    ENTY (20),
    PNFE (21),
    PNFS (22),
    PNFF (24),
    TOUR (30),
    DSPO (33),
    PTOU (37),
    DDSP (38),
    NPNP (39),
    DELY (40),
    CASH (41),
    IOD (42),
    IOND (43),
    PICK (44),
    INVC (46),
    INDE (47),
    UCON (48),
    CRED (49),
    RETC (50),
    ASHP (55),
    ESHP (56),
    SMSS (58),
    SMSN (59),
    STCK (60),
    DIRT (61),
    LOST (62),
    RMRK (64),
    RSTO (65),
    DCOL (66),
    NCOL (67),
    CODS (68),
    DEPO (70),
    DEPS (71),
    DEPT (72),
    DERC (73),
    PTIM (74),
    NOPE (75),
    NRDY (76),
    PABS (77),
    PADU (78),
    ADRU (80),
    TIME (90),
    EMGY (95),
    SRTF (96),
    AGRD (98),
    REFU (100),
    RCVU (110),
    NIGD (120),
    FUPT (122),
    ABST (130),
    FDLY (131),
    XDLY (132),
    MDE2 (133),
    DELR (134),
    VACA (140),
    DMGD (145),
    TOTD (150),
    ABND (151),
    NLOC (160),
    OVSZ (162),
    OVWT (163),
    IMPA (164),
    SPHA (166),
    SEAL (167),
    TRAS (170),
    TRAA (171),
    CLES (174),
    CTRL (180),
    PHTO (181),
    CALL (182),
    UREM (183),
    SLPE (185),
    EXPS (190),
    IMPI (200),
    CUSC (205),
    CUSR (206),
    CUSP (207),
    INTY (212),
    INVE (220),
    SUBI (230),
    WGTC (240),
    CMOD (241),
    NSYS (250),
    RETS (260),
    CRET (267),
    CODC (268),
    CODH (269),
    CORD (275),
    FRWD (280),
    FRWC (281),
    RERT (290),
    RTGW (291),
    TERM (299),
    STOR (300),
    INFR (302),
    INFD (303),
    INFQ (305),
    INFC (306),
    INFP (307),
    REQP (308),
    REQM (309),
    ISNC (310),
    CLAO (330),
    CLAC (331),
    SINV (340),
    SCRE (341),
    SIND (342),
    CLDG (350),
    CODG (352),
    NCDG (353),
    COPS (441),
    COPT (443),
    DOPS (470),
    EXPI (499),
    UREMD (1001),
    UREMW (1002),
    UREMC (1003),
    UREMP (1004),
    D4DE (1030),
    D4DY (1031),
    D4RA (1032),
    D4DF (1035);
    
    /**
     * Every code listed fits within a short's range of -32768 to 32767, so the narrowing in the
     * constructor loses nothing.
     */
    private final short code;

    public short getValue() {
        return code;
    }

    /**
     * Compares the code against every constant and returns an empty string when none matches. For
     * example, GetName((short)40) gives "DELY", while GetName((short)1) gives "" because 1 is
     * unused. The loop never breaks, so if a code were duplicated the last matching name would
     * win; every code listed here is distinct.
     */
    public static String GetName(short code){
        String out = "";
        for(int i = 0; i < ShipmentStatus.values().length; i++){
            if(code == ShipmentStatus.values()[i].code){
                out = ShipmentStatus.values()[i].name();
            }
        }
        return out;
    }

    /**
     * Takes an int so constants can be written as plain literals, then narrows it to short.
     */
    ShipmentStatus(final int code) {
        this.code = (short)code;
    }
}
