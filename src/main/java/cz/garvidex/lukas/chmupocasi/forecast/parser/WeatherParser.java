/*
 * Estimates how much of each Weather.Measure a Czech forecast text describes, as a mean in [0, 1]
 * for each measure. A static PhraseTrie maps words and word stems to callbacks that act on a
 * ForecastState. Area and time-of-day words set factors. Weather words record an observation
 * scaled by those factors and then end the period. parse walks the text word by word and asks the
 * trie for a phrase at each word start. It runs or skips that phrase's callback, resets the
 * factors at each sentence end, and finally divides each sum by its count.
 */
package cz.garvidex.lukas.chmupocasi.forecast.parser;

import cz.garvidex.lukas.chmupocasi.forecastmodel.Weather;

public class WeatherParser {

    /**
     * Accumulates the parse of one text. amounts holds the running sum and counts the number of
     * observations for each Weather.Measure, both indexed by ordinal. parse turns them into means
     * at the end.
     */
    private static class ForecastState {
        /**
         * Both arrays are sized from the enum, so a new Measure gets a slot with no other change
         * here. amounts, indexed by ordinal in the same way, is the array parse finally passes to
         * Weather.
         */
        double[] amounts = new double[Weather.Measure.values().length];
        int[] counts = new int[Weather.Measure.values().length];

        /**
         * Time-of-day weight set by "ráno", "odpoledne" or "večer". endPeriod does not touch it,
         * so it applies to every later weather phrase until the sentence ends.
         */
        double intensity = 1;

        /**
         * Coverage factor of the period just closed. It is kept so that "nebo" or "až" can reuse
         * it for the next weather phrase.
         */
        double previous = 1;
        /**
         * Coverage factor for the next weather phrase. 1 means no area word has been seen since
         * the last period ended.
         */
        double current = 1;

        // number of following phrases whose actions are ignored
        int skipCount = 0;

        /**
         * Records one observation: it adds to the sum and counts toward the mean. addAmount
         * changes only the sum.
         */
        void addObservation(Weather.Measure what, double amount) {
            addAmount(what, amount);
            counts[what.ordinal()]++;
        }

        void addAmount(Weather.Measure what, double amount) {
            // The reduction callbacks call this alone. That way they shift the sum without raising
            // the count that the mean is later divided by.
            amounts[what.ordinal()] += amount;
        }

        double effectiveValue() {
            // Weather phrases multiply their level by this. For example, "večer místy déšť"
            // records 0.5 * 0.40 * 1 = 0.2 of RAIN.
            return intensity * current;
        }

        double currentValue() {
            // Area words combine through this raw coverage, so intensity never enters their
            // averaging. "ráno místy" still stores 0.40 as current.
            return current;
        }

        /**
         * Every weather phrase calls this. The next phrase starts again at full coverage unless it
         * is qualified itself.
         */
        void endPeriod() {
            // previous takes the coverage the closing phrase just used. After an unqualified
            // phrase that value is 1, so a following "nebo" gives full coverage.
            previous = current;
            current = 1;
        }

        /**
         * Also sets previous, so a following "nebo" or "až" repeats this factor.
         */
        void setCurrent(double value) {
            previous = value;
            current = value;
        }

        void setIntensity(double value) {
            // This overwrites rather than multiplies, so when "ráno" and then "večer" appear in
            // one sentence, the intensity is 0.5.
            intensity = value;
        }
    }

    /**
     * One trie serves every parse call. It is filled once by the static block below, and parse
     * only searches it.
     */
    private final static PhraseTrie<ForecastState> phrases = new PhraseTrie<>();

    static {
        phrases.add("celé? území", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                // Area words combine. If coverage was already lowered in this period, the mean of
                // both is used; otherwise the new value is used. For example, "místy" then
                // "ojediněl" gives 0.5 * (0.40 + 0.175) = 0.2875.
                data.setCurrent(data.currentValue() < 1 ? 0.5 * (data.currentValue() + 0.85) : 0.85);
            }
        });
        phrases.add("většin? území", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.setCurrent(data.currentValue() < 1 ? 0.5 * (data.currentValue() + 0.60) : 0.60);
            }
        });
        phrases.add("místy", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.setCurrent(data.currentValue() < 1 ? 0.5 * (data.currentValue() + 0.40) : 0.40);
            }
        });
        phrases.add("ojediněl", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.setCurrent(data.currentValue() < 1 ? 0.5 * (data.currentValue() + 0.175) : 0.175);
            }
        });

        phrases.add("občas", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                // "občas" uses the same averaging as the area words, so it combines with them:
                // "místy občas" gives 0.5 * (0.40 + 0.5) = 0.45.
                data.setCurrent(data.currentValue() < 1 ? 0.5 * (data.currentValue() + 0.5) : 0.5);
            }
        });

        // Time-of-day words scale coverage rather than replace it, since the weather value is
        // intensity * current.
        phrases.add("ráno", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.setIntensity(0.75);
            }
        });
        phrases.add("odpoledne", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.setIntensity(0.85);
            }
        });
        phrases.add("večer", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.setIntensity(0.5);
            }
        });

        // Reuses the previous period's coverage. In "místy déšť nebo sníh" the snow gets the same
        // 0.40 as the rain.
        PhraseTrie.Callback<ForecastState> modifierAction = new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                // If no weather phrase has come since the last area word, previous already equals
                // current and this changes nothing. Right after a sentence end, previous is 1.
                data.setCurrent(data.previous);
            }
        };
        phrases.add("nebo ", modifierAction);
        phrases.add("až ", modifierAction);

        // Clear sky adds a counted value of 0, so it lowers the mean cloud cover instead of being
        // ignored.
        phrases.add("jasno", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                // The 0 is not scaled by effectiveValue, so area and time words cannot make it
                // non-zero. endPeriod still drops them before the next phrase.
                data.addObservation(Weather.Measure.CLOUD_COVER, 0);
                data.endPeriod();
            }
        });
        // Cloud cover runs 0, 3/16, 7/16, 11/16, 14/16 and 1, each multiplied by effectiveValue.
        // For example, "místy oblačno" after "ráno" gives 0.75 * 0.40 * 0.6875 = 0.20625.
        phrases.add("skoro jasno", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.addObservation(Weather.Measure.CLOUD_COVER, data.effectiveValue() * 0.1875);
                data.endPeriod();
            }
        });
        phrases.add("polojasno", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.addObservation(Weather.Measure.CLOUD_COVER, data.effectiveValue() * 0.4375);
                data.endPeriod();
            }
        });

        phrases.add("oblačno", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.addObservation(Weather.Measure.CLOUD_COVER, data.effectiveValue() * 0.6875);
                data.endPeriod();
            }
        });
        phrases.add("skoro zataženo", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.addObservation(Weather.Measure.CLOUD_COVER, data.effectiveValue() * 0.875);
                data.endPeriod();
            }
        });
        PhraseTrie.Callback<ForecastState> overcastAction = new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                // Both overcast phrases share this callback, so whichever entry the trie returns
                // records the full effectiveValue.
                data.addObservation(Weather.Measure.CLOUD_COVER, data.effectiveValue() * 1);
                data.endPeriod();
            }
        };
        phrases.add("zataženo", overcastAction);
        phrases.add("zataženo nízkou oblačností", overcastAction);

        // Lowers the summed cloud cover by 35 % of the current mean, times effectiveValue, without
        // adding a count. The count > 0 guard avoids dividing by zero. With two observations
        // summing to 1.375 and effectiveValue 1, the sum drops by 0.240625 and the final mean
        // falls from 0.6875 to 0.5671875. The effect shrinks as more observations are counted. The
        // sum stays non-negative because the fraction removed, 0.35 * effectiveValue / count, is
        // below 1.
        PhraseTrie.Callback<ForecastState> cloudReduction = new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                // Only cloud observations recorded before this phrase shape the reduction, and a
                // cloud phrase later in the text is added unreduced. With nothing counted yet, the
                // phrase only ends the period.
                if (data.counts[Weather.Measure.CLOUD_COVER.ordinal()] > 0) {
                    data.addAmount(Weather.Measure.CLOUD_COVER, -data.effectiveValue() * 0.35 * data.amounts[Weather.Measure.CLOUD_COVER.ordinal()] / data.counts[Weather.Measure.CLOUD_COVER.ordinal()]);
                }
                data.endPeriod();
            }
        };

        phrases.add("ubývání oblačn", cloudReduction);
        phrases.add("protrhávání oblačn", cloudReduction);

        // Same as the cloud reduction but with 30 %, applied separately to RAIN and SHOWERS. A
        // measure with no observation is left unchanged.
        PhraseTrie.Callback<ForecastState> rainReduction = new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                if (data.counts[Weather.Measure.RAIN.ordinal()] > 0) {
                    // For example, one "déšť" recorded at 1 followed by "slábnutí sráž" at
                    // effectiveValue 1 leaves a sum of 1 - 0.30 = 0.70, so RAIN ends at 0.70.
                    double reduction = -data.effectiveValue() * 0.30 * data.amounts[Weather.Measure.RAIN.ordinal()] / data.counts[Weather.Measure.RAIN.ordinal()];
                    data.addAmount(Weather.Measure.RAIN, reduction);
                }
                if (data.counts[Weather.Measure.SHOWERS.ordinal()] > 0) {
                    double reduction = -data.effectiveValue() * 0.30 * data.amounts[Weather.Measure.SHOWERS.ordinal()] / data.counts[Weather.Measure.SHOWERS.ordinal()];
                    data.addAmount(Weather.Measure.SHOWERS, reduction);
                }
                data.endPeriod();
            }
        };

        phrases.add("slábnutí sráž", rainReduction);
        phrases.add("ubývání sráž", rainReduction);
        phrases.add("ustávání sráž", rainReduction);

        // Ends the period without recording any measure, so the area and "nebo"/"až" context is
        // dropped.
        PhraseTrie.Callback<ForecastState> endOnly = new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.endPeriod();
            }
        };

        PhraseTrie.Callback<ForecastState> rainAction = new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                // RAIN is kept apart from SHOWERS, so rain words and "přeháňk" each build their
                // own mean instead of sharing one.
                data.addObservation(Weather.Measure.RAIN, data.effectiveValue() * 1);
                data.endPeriod();
            }
        };
        // The three spellings share one callback, so every form records the same full RAIN value.
        phrases.add("déšť", rainAction);
        phrases.add("dešt", rainAction);
        phrases.add("dešť", rainAction);
        phrases.add("přeháňk", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.addObservation(Weather.Measure.SHOWERS, data.effectiveValue() * 1);
                data.endPeriod();
            }
        });
        phrases.add("mrholení", endOnly);
        phrases.add("bouřk", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.addObservation(Weather.Measure.STORM, data.effectiveValue() * 1);
                data.endPeriod();
            }
        });
        // A match on "bouřkách" runs endOnly, so unlike a match on "bouřk" it records no STORM.
        phrases.add("bouřkách", endOnly);

        PhraseTrie.Callback<ForecastState> snowAction = new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.addObservation(Weather.Measure.SNOW, data.effectiveValue() * 1);
                data.endPeriod();
            }
        };

        phrases.add("sníh", snowAction);
        phrases.add("sněh", snowAction);
        phrases.add("sněž", snowAction);

        PhraseTrie.Callback<ForecastState> partialSnowAction = new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                // Snow showers count as SNOW, not SHOWERS, at 0.75 of the effective value. "místy
                // sněhové přeháňky" gives 0.40 * 0.75 = 0.30.
                data.addObservation(Weather.Measure.SNOW, data.effectiveValue() * 0.75);
                data.endPeriod();
            }
        };
        phrases.add("sněhové přeháňky", partialSnowAction);
        phrases.add("sněhovým? přeháňk", partialSnowAction);
        // Mixed precipitation counts as one observation of each kind, half snow and half rain.
        phrases.add("smíšené", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                // Each measure gets its own count. "déšť" then "smíšené" gives RAIN (1 + 0.5) / 2
                // = 0.75 and SNOW 0.5 / 1 = 0.5.
                data.addObservation(Weather.Measure.SNOW, data.effectiveValue() * 0.5);
                data.addObservation(Weather.Measure.RAIN, data.effectiveValue() * 0.5);
                data.endPeriod();
            }
        });
        phrases.add("sněhové jazyky", endOnly);
        phrases.add("sněhových jazyků", endOnly);
        phrases.add("mlh", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                data.addObservation(Weather.Measure.FOG, data.effectiveValue() * 1);
                data.endPeriod();
            }
        });
        // Makes the next matched phrase do nothing (see parse), then closes the period.
        phrases.add("při ", new PhraseTrie.Callback<ForecastState>() {
            @Override
            public void accept(ForecastState data) {
                // The value is set, not added. The skip consumes the next match whatever it is, so
                // a second "při " straight after is itself skipped and does not lengthen the skip.
                data.skipCount = 1;
                data.endPeriod();
            }
        });
        phrases.add("srážek/nový sníh", endOnly);
    }

    /**
     * Returns the index just after the first space at or after i, or text.length() if there is
     * none.
     */
    private static int nextWordStart(String text, int i) {
        // The search starts at i itself, so a space exactly at i gives i + 1. parse relies on this
        // when it passes match.end - 1.
        i = text.indexOf(' ', i);
        if (i >= 0) {
            return i + 1;
        } else {
            return text.length();
        }
    }

    /**
     * Scans word by word and runs the action of each matched phrase in order. Each measure ends as
     * the mean of its observations, or 0 if it has none. Every observation is at most 1 and
     * effectiveValue stays in (0, 1], so the means lie in [0, 1].
     */
    public static Weather parse(String text) {
        // Each call starts with fresh sums, counts and factors, so nothing carries over between
        // texts; only the trie is shared.
        ForecastState data = new ForecastState();

        int i = 0;
        while (i < text.length()) {
            // i is always 0 or just after a space, so phrases are recognised only at the start of
            // a word.
            PhraseTrie.Match<ForecastState> match = phrases.find(text, i);
            if (match == null) {
                // No phrase starts here, so move to the next word, or stop after the last one.
                i = text.indexOf(' ', i);
                // With no further space, the unmatched text is the last word, so nothing is left
                // to read.
                if (i < 0) break;
                i++;
            } else {
                // Searching from match.end - 1 matters in two ways. A phrase ending in a space,
                // such as "nebo ", resumes at the word right after it. A stem such as "ojediněl"
                // skips the rest of its word.
                i = nextWordStart(text, match.end - 1);
                // Consumes the skip set by "při". The skipped phrase's action is dropped and the
                // modifiers reset to 1. skipCount then goes negative, which counts as not
                // skipping.
                if (--data.skipCount >= 0) {
                    data.intensity = 1;
                    data.previous = 1;
                    data.current = 1;
                } else {
                    // The action runs after i has already moved on, and the sentence-end check
                    // below then looks at the end of the matched phrase's word.
                    match.action.accept(data);
                }
            }

            // the end of a sentence resets all modifiers
            if (i > 2 && text.charAt(i - 2) == '.') {
                // i is the start of the next word, so i - 2 is the last character of the word just
                // read. A trailing '.' ends the sentence and also cancels a pending skip.
                data.intensity = 1;
                data.previous = 1;
                data.current = 1;
                data.skipCount = 0;
            }
        }


        // Turns sums into means. Unobserved measures become 0 rather than being divided by zero.
        for (int j = 0; j < Weather.Measure.values().length; ++j) {
            // For example, "oblačno" (0.6875) and "jasno" (0) give CLOUD_COVER a sum of 0.6875
            // over a count of 2, a mean of 0.34375.
            if (data.counts[j] > 0) {
                data.amounts[j] = data.amounts[j] / data.counts[j];
            } else {
                data.amounts[j] = 0;
            }
        }

        return new Weather(data.amounts);
    }
}
