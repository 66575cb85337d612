/**
 * Describes an item by a numeric type: setType fills its label text, cost and one kind of effect
 * from a fixed table, and collect spends a charge to apply that effect to the player found through
 * GameScreen.instance. The two-argument constructor resets every field, stores type and charges,
 * runs setType, then wraps key and name into display lines. The no-argument constructor stops
 * after the resets, leaving type -1 with no key, cost or parts; Building uses it and supplies its
 * own setType.
 */
public class Collector
{
    public String name;
    public int cost;
    public byte type;
    /**
     * Uses left; collect needs this above 0 and lowers it by one, but refuses type 9 whatever this
     * holds.
     */
    public int charges;
    public String key;
    /**
     * The three bonuses are set only by setType and read only by collect; each stays 0 for types
     * whose case does not name it.
     */
    private int healthBonus;
    private int manaBonus;
    private int storageBonus;
    /**
     * Set by setType only for types 12 to 23, which set no bonus; 0 otherwise.
     */
    public int rate;
    /**
     * Display lines built in the two-argument constructor; still null after the no-argument one.
     */
    public String[] parts;
    
    public Collector() {
        super();
        this.name = "";
        this.type = -1;
        this.charges = 1;
        this.healthBonus = 0;
        this.manaBonus = 0;
        this.storageBonus = 0;
        this.rate = 0;
    }
    
    /**
     * Fields are reset before setType because each case writes only its own effect, so the rest
     * must already be 0. A type with no case, such as 11, leaves key null, and String.valueOf then
     * puts the text null into parts.
     */
    public Collector(final byte type, final byte charges) {
        super();
        this.name = "";
        this.type = -1;
        this.charges = 1;
        this.healthBonus = 0;
        this.manaBonus = 0;
        this.storageBonus = 0;
        this.rate = 0;
        this.type = type;
        this.charges = charges;
        // setType is overridable, so a subclass version would run here before that subclass's
        // field initializers.
        this.setType(this.type);
        // Reads key and name from setType, so it must follow that call; the wrap width is measured
        // in GameCanvas.font, and '|' both joins the two texts and is passed to wrapText.
        this.parts = TextWrapper.wrapText(String.valueOf(this.key) + "|" + this.name, 152, GameCanvas.font, '|');
    }
    
    /**
     * No bound is checked: a negative n lowers charges and can take it below 0.
     */
    public final void addCharges(final int n) {
        this.charges += n;
    }
    
    /**
     * Returns true only when a charge was spent; with no charges left, or for type 9, nothing
     * changes and it returns false.
     */
    public final boolean collect() {
        // type 9 cannot be used up
        if (this.charges > 0 && this.type != 9) {
            // The charge is taken before the bonuses, so a fresh item of types 12 to 23, whose
            // bonuses are all 0, still uses up a charge without changing health or mana.
            --this.charges;
            // Each bonus is added first and then clamped, so a 5000 health bonus at health 800 of
            // max 1000 gives exactly 1000. Health is capped by maxLife and mana by maxEnergy.
            GameScreen.instance.player.life += this.healthBonus;
            GameScreen.instance.player.energy += this.manaBonus;
            if (GameScreen.instance.player.life >= GameScreen.instance.player.maxLife) {
                GameScreen.instance.player.life = GameScreen.instance.player.maxLife;
            }
            if (GameScreen.instance.player.energy >= GameScreen.instance.player.maxEnergy) {
                GameScreen.instance.player.energy = GameScreen.instance.player.maxEnergy;
            }
            // Of the types in setType only type 10 sets storageBonus, to 1, so only it reaches
            // applyStorage.
            if (this.storageBonus > 0) {
                GameScreen.instance.player.applyStorage(this.storageBonus);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Each case sets key and name from text indexes, a cost and its own effect; fields a case does
     * not name keep earlier values, so calling this again with another type can leave an old bonus
     * or rate behind. Types 0 to 2 give health, 3 to 5 mana and 6 to 8 both.
     */
    public void setType(final int type) {
        switch (type) {
            case 0: {
                this.key = SceneObject.getText(134);
                this.name = SceneObject.getText(145);
                this.cost = 150;
                this.healthBonus = 1000;
                break;
            }
            case 1: {
                this.key = SceneObject.getText(135);
                this.name = SceneObject.getText(146);
                this.cost = 1000;
                this.healthBonus = 5000;
                break;
            }
            case 2: {
                this.key = SceneObject.getText(136);
                this.name = SceneObject.getText(147);
                this.cost = 5600;
                this.healthBonus = 10000;
                break;
            }
            case 3: {
                this.key = SceneObject.getText(137);
                this.name = SceneObject.getText(148);
                this.cost = 170;
                this.manaBonus = 500;
                break;
            }
            case 4: {
                this.key = SceneObject.getText(138);
                this.name = SceneObject.getText(149);
                this.cost = 1150;
                this.manaBonus = 2500;
                break;
            }
            case 5: {
                this.key = SceneObject.getText(139);
                this.name = SceneObject.getText(150);
                this.cost = 6000;
                this.manaBonus = 5000;
                break;
            }
            case 6: {
                this.key = SceneObject.getText(140);
                this.name = SceneObject.getText(151);
                this.cost = 300;
                this.healthBonus = 2000;
                this.manaBonus = 900;
                break;
            }
            case 7: {
                this.key = SceneObject.getText(141);
                this.name = SceneObject.getText(152);
                this.cost = 3500;
                this.healthBonus = 4000;
                this.manaBonus = 2100;
                break;
            }
            case 8: {
                this.key = SceneObject.getText(142);
                this.name = SceneObject.getText(153);
                this.cost = 10000;
                this.healthBonus = 8000;
                this.manaBonus = 3800;
                break;
            }
            // Sets no effect at all; collect refuses this type, so its charge is never spent.
            case 9: {
                this.key = SceneObject.getText(143);
                this.name = SceneObject.getText(154);
                this.cost = 100000;
                break;
            }
            case 10: {
                this.key = SceneObject.getText(144);
                this.name = SceneObject.getText(155);
                this.cost = 50000;
                this.storageBonus = 1;
                break;
            }
            // From here on each case sets rate instead of a bonus, and there is no case 11.
            case 12: {
                this.key = SceneObject.getText(110);
                this.name = SceneObject.getText(122);
                this.cost = 1000;
                this.rate = 5;
                break;
            }
            case 13: {
                this.key = SceneObject.getText(111);
                this.name = SceneObject.getText(123);
                this.cost = 5000;
                this.rate = 15;
                break;
            }
            case 14: {
                this.key = SceneObject.getText(112);
                this.name = SceneObject.getText(124);
                this.cost = 30000;
                this.rate = 50;
                break;
            }
            case 15: {
                this.key = SceneObject.getText(113);
                this.name = SceneObject.getText(125);
                this.cost = 2500;
                this.rate = 20;
                break;
            }
            case 16: {
                this.key = SceneObject.getText(114);
                this.name = SceneObject.getText(126);
                this.cost = 10000;
                this.rate = 60;
                break;
            }
            case 17: {
                this.key = SceneObject.getText(115);
                this.name = SceneObject.getText(127);
                this.cost = 60000;
                this.rate = 150;
                break;
            }
            case 18: {
                this.key = SceneObject.getText(116);
                this.name = SceneObject.getText(128);
                this.cost = 3500;
                this.rate = 10;
                break;
            }
            case 19: {
                this.key = SceneObject.getText(117);
                this.name = SceneObject.getText(129);
                this.cost = 8000;
                this.rate = 40;
                break;
            }
            case 20: {
                this.key = SceneObject.getText(118);
                this.name = SceneObject.getText(130);
                this.cost = 50000;
                this.rate = 100;
                break;
            }
            case 21: {
                this.key = SceneObject.getText(119);
                this.name = SceneObject.getText(131);
                this.cost = 6500;
                this.rate = 20;
                break;
            }
            case 22: {
                this.key = SceneObject.getText(120);
                this.name = SceneObject.getText(132);
                this.cost = 40000;
                this.rate = 80;
                break;
            }
            case 23: {
                this.key = SceneObject.getText(121);
                this.name = SceneObject.getText(133);
                this.cost = 200000;
                this.rate = 200;
                break;
            }
        }
    }
}
