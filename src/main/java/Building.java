public final class Building extends Collector
{
    public int level = 1;
    public Sprite resource;
    public int capacity = 50;
    public int soul = 0;
    public boolean equipped;
    public int attack;
    
    /**
     * Runs Collector's no-argument constructor, so setType here reaches only the Building override
     * and Collector's own item table is never applied. The field defaults are reassigned before
     * type and level are stored, because setType reads level to work out attack and capacity.
     */
    public Building(final byte type, final int level) {
        super();
        this.level = 1;
        this.capacity = 50;
        this.soul = 0;
        this.type = type;
        this.level = level;
        this.setType(this.type);
        // The label is built only after setType has filled key and name; wrapText splits on '|' so
        // key and name land on separate lines within 152 pixels.
        this.parts = TextWrapper.wrapText(String.valueOf(this.key) + "|" + super.name, 152, GameCanvas.font, '|');
        this.equipped = false;
    }
    
    public final void levelUp() {
        ++this.level;
        // Attack is recomputed from the new level, at most 4. Types 2 and 3 keep their
        // earlier attack.
        switch (this.type) {
            case 0: {
                this.attack = 35 * Math.min(this.level, 4);
                break;
            }
            case 1: {
                this.attack = 50 * Math.min(this.level, 4);
                break;
            }
        }
        // level is capped at 4; below the cap the soul empties again
        if (this.level >= 4) {
            this.level = 4;
        }
        else {
            this.soul = 0;
        }
        // Capacity steps 50, 150, 300, 300 by level; a level outside 1 to 4 leaves it unchanged.
        switch (this.level) {
            case 1: {
                this.capacity = 50;
                break;
            }
            case 2: {
                this.capacity = 150;
                break;
            }
            case 3:
            case 4: {
                this.capacity = 300;
                break;
            }
        }
    }
    
    @Override
    public final void setType(final int type) {
        switch (type) {
            case 0: {
                this.key = SceneObject.getText(229);
                super.name = SceneObject.getText(233);
                this.resource = Sprite.sprites[63][0];
                this.attack = 35 * this.level;
                break;
            }
            case 1: {
                this.key = SceneObject.getText(230);
                super.name = SceneObject.getText(234);
                this.resource = Sprite.sprites[63][1];
                this.attack = 50 * this.level;
                break;
            }
            case 2: {
                this.key = SceneObject.getText(231);
                super.name = SceneObject.getText(235);
                this.resource = Sprite.sprites[63][2];
                break;
            }
            case 3: {
                // Sprite set 112 is loaded here before it is read on the next lines; the other
                // types read set 63 without loading it first.
                Sprite.loadSpriteIndex(112);
                this.key = SceneObject.getText(232);
                super.name = SceneObject.getText(236);
                this.resource = Sprite.sprites[112][0];
                break;
            }
        }
        switch (this.level) {
            case 1: {
                this.capacity = 50;
                break;
            }
            case 2: {
                this.capacity = 150;
                break;
            }
            case 3:
            case 4: {
                this.capacity = 300;
                break;
            }
        }
    }
}
