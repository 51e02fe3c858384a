package org.beldelin.graphab.links.sim.cuda;

/**
 * Parameters of a simulation on the device.
 */
public class CudaSimParameters {

    /**
     * This is the only mutable field. The copy constructor lets agentsNbr change on a copy without
     * changing the original.
     */
    private int agentsNbr;
    private final int habitatsNbr;
    private final int maxLength;
    /**
     * Starts per patch are at most capacity × density: capacity 17 and density 1000 allow 17000.
     */
    private final double density;
    /**
     * Cast to float when it is sent to the device.
     */
    private final double weightPercept;
    private final boolean saveTracks;

    /**
     * @param agentsNbr Number of agents
     * @param habitatsNbr Number of habitat patches
     * @param maxLength Max number of steps of an agent
     * @param density Agents per unit of patch capacity at most
     * @param weightPercept Weight of perceived habitat in the choice of a step, 0 for none
     * @param saveTracks True to return the agents' tracks
     */
    public CudaSimParameters(int agentsNbr, int habitatsNbr, int maxLength, double density,
                             double weightPercept, boolean saveTracks) {
        this.agentsNbr = agentsNbr;
        this.habitatsNbr = habitatsNbr;
        this.maxLength = maxLength;
        this.density = density;
        this.weightPercept = weightPercept;
        this.saveTracks = saveTracks;
    }

    /**
     * @param p Parameters to copy
     */
    public CudaSimParameters(CudaSimParameters p) {
        this(p.agentsNbr, p.habitatsNbr, p.maxLength, p.density, p.weightPercept, p.saveTracks);
    }

    /** @return Number of agents */
    public int getAgentsNbr() {
        return agentsNbr;
    }

    /** @param agentsNbr Number of agents */
    public void setAgentsNbr(int agentsNbr) {
        this.agentsNbr = agentsNbr;
    }

    /** @return Number of habitat patches */
    public int getHabitatsNbr() {
        return habitatsNbr;
    }

    /** @return Max number of steps of an agent */
    public int getMaxLength() {
        return maxLength;
    }

    /** @return Agents per unit of patch capacity at most */
    public double getDensity() {
        return density;
    }

    /** @return Weight of perceived habitat */
    public double getWeightPercept() {
        return weightPercept;
    }

    /** @return True if tracks are saved */
    public boolean isSaveTracks() {
        return saveTracks;
    }
}
